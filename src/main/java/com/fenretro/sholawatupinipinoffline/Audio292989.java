/*
 * Shows one playlist as a track list and controls its playback by sending intents to a bound audio
 * service, while a bound cache service tracks the download and saved state of each track. The
 * playlist is either built at once from resource arrays or obtained from a playlist manager
 * service, which loads a saved JSON file or expands the arrays and then broadcasts the result.
 * PlaylistManagerReceiver installs that result and hands it to the audio service when the service
 * has no playlist or the same one. onStart binds both services and registers three local
 * receivers, and onStop saves, cancels the cache task, unbinds and unregisters, so
 * broadcast-driven UI updates only happen between start and stop. Shuffle and repeat modes are
 * stored in shared preferences and read back on each use, and the ringtone, notification and alarm
 * menu actions pass write-settings and storage permission checks before a ringtone service is
 * started.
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
 * Activity that lists the tracks of a playlist and controls audio playback
 * through the audio service.
 */
public class Audio292989 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    // Not read by this class.
    private static boolean debugDisabled = true;
    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;
    // Text currently shown in the track title view.
    private String statusText;
    // Views.
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText and cleared only by a fresh lookup; the blink
     * runnable and startTitleBlink both do nothing while it is still null.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Play and pause are never both visible: updatePlayPauseButtons shows exactly one of them, and
     * both references are cached after their first lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set to null in onStop and looked up again by refreshPlaybackUi or the Stopped broadcast, so
     * progress updates are skipped while it is null.
     */
    private SeekBar seekBar;
    // Audio service.
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind that has been
     * requested but has not connected yet, so onStart does not bind twice. onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Audio cache service.
    private AudioCacheService cacheService;
    /**
     * True from the cache service connecting until onStop or a disconnect; onStop only unbinds
     * when it is set.
     */
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * A new task is created on each cache connection and is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    // Receiver for messages sent by the audio service.
    private AudioServiceReceiver audioReceiver;
    // Receiver for messages sent by the ringtone setter.
    private SetRingtoneReceiver ringtoneReceiver;
    // Receiver for messages sent by the playlist manager.
    private PlaylistManagerReceiver playlistReceiver;
    // RecyclerView
    protected RecyclerView recyclerView;
    // LayoutManager
    protected LinearLayoutManager layoutManager;
    // Reference to refresh menu item so we can start and stop the refresh
    // animation.
    private MenuItem refreshMenuItem;
    // True if the progress indicator action view should be showing.
    private boolean refreshSpinning;
    // True if the menu should show a refresh action.
    private boolean needRefresh;
    // True if the playlist is expanded by the playlist manager service
    // rather than built directly from the resource arrays.
    private boolean playlistExpandable;
    /**
     * The playlist the adapter shows. It may be replaced by the audio service's own object when
     * the two are the same, or by whatever the playlist manager loads or expands. It stays null
     * until one of those paths assigns it.
     */
    private Playlist playlist;
    // True if the first track should be played once the playlist is refreshed.
    private boolean refreshPending;
    // True after onRetainCustomNonConfigurationInstance() until the next pause.
    private boolean retainingInstance;
    // Display rotation at creation time.
    private int displayRotation = -1;
    // Toggles the visibility of the current time text while blinking.
    private boolean titleBlinkOn = false;
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make it
     * blink. It is started for a paused session, and startTitleBlink stops it and leaves the view
     * visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so the next run shows the opposite
                // state.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays. Each run copies the position into the seek
     * bar and the time text, then reposts itself only if the service is still playing, so pausing
     * or stopping ends the loop without extra bookkeeping.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the text then falls back to
                    // 0:00 instead of formatting the negative value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar runs the next poll on the main thread one second
                        // later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                traceSeekBar();
            }
        }
    };
    // ID of the default name for this activity.
    int defaultNameId = -1;
    // Request code of the pending permission request.
    private int pendingRequestCode = -1;
    // Track index the pending permission request applies to.
    private int pendingTrackIndex = -1;
    // Player type from the preferences.
    private PlayerType playerType = PlayerType.STREAM;
    // Our reusable toast.
    private Toast toast = null;
    // Metadata dialog stuff.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info text. onSaveInstanceState stores it while the dialog
     * shows, and onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before PROMPT_TRACK_INFO is shown, survives
     * recreation through the saved bundle, and is cleared when the result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it. When onCreate
     * restores it as true, loadPlaylist is called with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Restored from the saved bundle and compared by hasNewHtml: a live stream whose URI equals
     * this value gets empty metadata instead of a network fetch.
     */
    volatile String lastBadHtml;
    // Our user interface colors.
    private int primaryColor = 0xdfffffff; // primary highlight color
    /**
     * Both colors start as the same mostly opaque white until applyToolbarColor replaces them.
     * Primary marks active controls and secondary marks inactive shuffle and repeat indicators.
     */
    private int secondaryColor = 0xdfffffff; // secondary highlight color
    // Dialog IDs.
    private static final int SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. SHOW_TRACK_INFO is the info dialog. PROMPT_TRACK_INFO is the
     * progress dialog, and preparing it is what starts the metadata fetch.
     */
    private static final int PROMPT_TRACK_INFO = 3;
    /** Permission preferences. Toggle these to turn features on and off. */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * shareMenuShown decides in onCreateOptionsMenu whether the share item is kept as an
     * always-visible action or removed; the other flags gate both the context menu entries and
     * their handlers.
     */
    private boolean shareMenuShown = true;
    /** Automatically play this track number when playlist is ready. */
    private int autoPlayTrack = -1;
    /** Color of music controls in toolbar. */
    private int toolbarColor;
    /**
     * Broadcast receiver for processing messages sent from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless the service's playlist is the same as this screen's, so
         * playback from another screen never changes this UI. STATE_CHANGED updates buttons, blink
         * and seek bar according to the new state and then redraws the list so the current-track
         * marker follows. The other actions update the position, the title or an error message.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only do stuff if the service is associated with this playlist.
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action))
            {
                // Get state from intent.
                String stateName = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);

                // Update UI based on new state.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                // newState comes from Enum.valueOf, which throws on a null or unknown name, so the
                // service must always send a valid state name in this extra.
                switch (newState)
                {
                    // refreshPlaybackUi resets the range and times and starts the one-second poll;
                    // startTitleBlink stops any blink left from a pause.
                    case Playing:
                        traceRefresh();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // There is no position yet, so the bar and time go back to zero while the
                    // title shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Starting the blink makes the frozen time flash until a Playing or Stopped
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    // onStop may have cleared the seek bar, so it is looked up again here. The
                    // title is blanked unless it already shows the no-track text, so a stop keeps
                    // that message on screen.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        String curTitle = statusText;
                        if ((curTitle != null) && (curTitle.equals(
                            getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update track display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0, and both the bar and the text follow it.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    traceSeekBar();
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                traceNowPlaying();
                // Update "now playing" text with the string from the intent.
                String nowPlayingText = intent.getStringExtra(
                    "com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped unless no-track is already shown, which matches the
                // Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    // If there's none, use "no track playing".
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the text unless "no track" is shown.
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(
                        getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)
                && "com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action))
            {
                // The audio service encountered an error. Display the error.
                String errorText = intent.getStringExtra(
                    "com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                // Only the ERROR action reaches this branch; a TRACK_CHANGED broadcast matches no
                // branch and changes nothing. A null message leaves the current title in place.
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    /** Service connection for the audio service. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the UI, then reconciles playlists. If the
        // service holds a non-empty playlist that isSameAs ours, this screen adopts the service's
        // object so both share one current index and state. If the service holds none or an empty
        // one, it receives ours. A different non-empty playlist is left untouched. After that, a
        // requested autoplay runs once and takes precedence over a pending refresh.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>)binder;
            audioService = serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update the UI (state, current track).
            refreshPlaybackUi();
            traceSeekBar();

            // A paused session of this playlist starts blinking the time again after reconnecting,
            // just as a Paused broadcast would.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService
                .getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // If the audio service already has the same playlist, use its copy.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Only an empty or missing service playlist is replaced. A non-empty one is
                // adopted only when it is the same playlist, and otherwise nothing is exchanged.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Adopting the service's object means later index changes made here act on
                        // the same playlist the service plays.
                        playlist = audioServicePlaylist;
                        // Each handoff to the service pairs startPosition 0 with autoplay off, the
                        // same pair that playTrack and the context menu actions use.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        traceCache();

                        // Update the displayed list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                traceCache();

                // Now play the specified track if autoplay is set.
                if (autoPlayTrack >= 0)
                {
                    // Autoplay from the launch intent wins over a pending refresh, and both flags
                    // are cleared so a later reconnect does not replay. Example: launched with
                    // AutoPlayTrack 3, track index 3 plays and autoPlayTrack becomes -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                // Otherwise, just play the first track if we're refreshing.
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            // The indicators read the modes from preferences, so they show the saved choice even
            // before any playlist exists.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /** Service connection for the cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared cache file and merges this screen's own cache
        // file into it, then starts a CacheSyncTask so the list indicators match the files on
        // disk.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder<AudioCacheService> serviceBinder
                = (ServiceBinder<AudioCacheService>)binder;
            cacheService = serviceBinder.serviceRef.get();
            cacheBound = true;

            // Specify the name of our cache.
            cacheService.changeCache("audio_cache.dat");
            // Merge the activity's own cache file.
            cacheService.mergeAndDeleteCache("Audio292989_cache.dat");
            traceCache();
            // The task reads playlist, cacheService and audioService straight from the activity,
            // so the activity must be assigned before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio292989.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its last value; only the bound flag and cacheLoader are cleared.
            cacheBound = false;
            cacheLoader = null;
            traceCache();
        }
    };
    /**
     * AsyncTask that synchronizes the cache information with the playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /** Activity reference. */
        Audio292989 activity;

        /** Synchronizes the cache with a new playlist. */
        @Override
        protected Boolean doInBackground(Void... param)
        {
            // Verify that we have the information we need.
            Playlist currentPlaylist = activity.playlist;
            // Runs off the main thread and reads the activity's fields directly. With no playlist
            // or no cache service it reports no change, and onPostExecute then leaves the list
            // alone.
            if ((currentPlaylist == null) || (activity.cacheService == null))
            {
                return new Boolean(false);
            }

            // Get storage and network state.
            boolean isSdAvailable = NetworkState.isStorageAvailable();
            // Storage and network state are sampled once per run, so a change during the loop is
            // only seen on the next run.
            boolean isWiFiAvailable = NetworkState.isOnline();

            // Synchronize playlist status with cache status indicators.
            boolean changed = false;
            AudioItem currentItem = null;
            int trackCount;
            // There are two loops. With the audio service bound, the loop also updates the play
            // state of the current item. Without it, only the file checks run and play-state marks
            // stay as they are.
            if (activity.audioService != null)
            {
                // Get current item, or an empty item if the current playlist isn't
                // the one the audio service is playing.
                boolean isPlayingThisPlaylist = activity.playlist.isSameAs(
                    activity.audioService.getPlaylist());
                // When the service is playing another playlist, an empty item is compared instead,
                // so no track here counts as current.
                currentItem = (isPlayingThisPlaylist ?
                    activity.audioService.getCurrentItem() : AudioItem.empty());

                // See which ones are in the cache.
                trackCount = activity.playlist.size();
                // isCancelled is checked on every pass, so cancel(true) from onStop stops the scan
                // between tracks.
                for (int trackIndex = 0; (trackIndex < trackCount) &&
                    !isCancelled(); trackIndex++)
                {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Get track URI and check if it's the current item.
                        String trackUri = item.uri;
                        boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                        if (activity.cacheService.containsItem(trackUri))
                        {
                            // Get item.
                            CacheItem cacheItem = activity.cacheService.getCacheItem(
                                trackUri);

                            // A saved item must still have its file. Missing storage, a missing
                            // file name or a missing file clears the saved flag.
                            if (cacheItem.saved)
                            {
                                // Item was saved. Does its file exist?
                                boolean itemExists = false;
                                if ((isSdAvailable) &&
                                    (activity.cacheService != null)
                                    && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0))
                                {
                                    File file = new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName));
                                    itemExists = file.exists();
                                }
                                // If it wasn't there, clear its saved status.
                                if (!itemExists)
                                {
                                    activity.cacheService.setItemSaved(trackUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state ==
                                CacheItem.CacheState.DOWNLOADED)
                            {
                                // Downloaded item. Does its file exist?
                                boolean itemExists = false;
                                // A DOWNLOADED item becomes saved if its file exists and goes back
                                // to NONE otherwise; either way the list is marked as changed.
                                if ((isSdAvailable) &&
                                    (activity.cacheService != null)
                                    && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0))
                                {
                                    File file = new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName));
                                    itemExists = file.exists();
                                }
                                // If it wasn't there, clear its cache status.
                                if (!itemExists)
                                {
                                    activity.cacheService.setItemStatus(trackUri,
                                        CacheItem.CacheState.NONE);
                                }
                                // Otherwise, mark it as saved.
                                else
                                {
                                    activity.cacheService.setItemSaved(trackUri, true);
                                }
                                changed = true;
                            }

                            // Start queued downloads when Wi-Fi is available.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when NetworkState.isOnline reports a
                            // connection, and only for remote items that are not live streams.
                            if ((isWiFiAvailable) &&
                                (state == CacheItem.CacheState.QUEUED))
                            {
                                if ((item.isRemote()) && (item.type.isLiveStream() == false))
                                {
                                    activity.cacheService.downloadItem(item.uri);
                                }
                            }
                            // If the item was playing or streaming, but changed
                            // tracks, then change its status to stopped.
                            else if (((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING)) &&
                                ((!isPlayingThisPlaylist) || (!isCurrentItem)))
                            {
                                // A PLAYING or STREAMING mark on a track that is no longer the
                                // service's current track becomes STOPPED.
                                activity.cacheService.setItemStatus(trackUri,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // If the audio service is playing this playlist and this
                        // is the current track, then update its status to match
                        // the audio service status.
                        if ((isPlayingThisPlaylist) && (isCurrentItem))
                        {
                            // The current track's mark mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs even when the track
                            // has no cache entry yet.
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setItemStatus(trackUri,
                                    (activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING));
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(trackUri,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // See which ones are in the cache.
                trackCount = activity.playlist.size();
                // Same file checks as above, without any play-state updates because no service is
                // bound.
                for (int trackIndex = 0; (trackIndex < trackCount) &&
                    !isCancelled(); trackIndex++)
                {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Determine the current state of the item.
                        String trackUri = item.uri;
                        if (activity.cacheService.containsItem(trackUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(
                                trackUri);

                            if (cacheItem.saved)
                            {
                                // Item was saved. Does its file exist?
                                boolean itemExists = false;
                                if ((isSdAvailable) &&
                                    (activity.cacheService != null)
                                    && (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0))
                                {
                                    File file = new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName));
                                    itemExists = file.exists();
                                }
                                // If it wasn't there, clear its saved status.
                                if (!itemExists)
                                {
                                    activity.cacheService.setItemSaved(trackUri, false);
                                    changed = true;
                                }
                            }
                            // Downloaded item. Does its file exist?
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if ((isSdAvailable) &&
                                    (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0))
                                {
                                    File file = new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                // If it wasn't there, clear its cache status.
                                if (!fileExists)
                                {
                                    activity.cacheService.setItemStatus(trackUri,
                                        CacheItem.CacheState.NONE);
                                }
                                // Otherwise, mark it as saved.
                                else
                                {
                                    activity.cacheService.setItemSaved(trackUri, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result decides whether onPostExecute redraws the list.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
            // Do nothing.
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // If we were cancelled, do nothing.
            if (isCancelled())
            {
                return;
            }

            // If we made changes, then update the playlist.
            if ((changed.booleanValue()) && (activity.recyclerView != null))
            {
                // onPostExecute runs on the main thread, so the adapter can safely re-read the
                // cache state for every row here.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Broadcast receiver for processing messages sent from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            traceCache();
        }
    }
    /**
     * Broadcast receiver for processing messages sent from the ringtone
     * setter service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Do nothing.
            }
            else if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action))
            {
                // Do nothing.
            }
        }
    }
    /**
     * Broadcast receiver for processing messages sent from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's load, expand, save and error broadcasts. LOADED and EXPANDED
         * install the manager's current playlist while keeping this screen's repeat and shuffle
         * modes. NOT_LOADED falls back to expanding, and an expand error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Find out if the audio service has no playlist or the same playlist.
                // If so, then we'll update it after we assign the new playlist.
                boolean sameAsAudioService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSameAs(playlist)));

                // Get current repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // sameAsAudioService is measured against the old playlist before it is replaced.
                // It is true when the service has no playlist or the same one, and false when
                // there is no service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist and the audio service.
                Playlist loadedPlaylist = Audio292989_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current one and the UI unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The modes come from preferences, so a playlist loaded from file cannot
                    // override the user's current choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before refreshList, so the adapter sees the current index
                    // taken from the service.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the loaded playlist back to the manager to be saved. savePlaylistFile
                    // first makes it the manager's current playlist.
                    savePlaylistFile();
                    if (sameAsAudioService)
                    {
                        // sameAsAudioService can only be true with a non-null service, so this
                        // call is reached only when audioService exists.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceRefresh();
                    refreshPlaybackUi();
                    traceSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                    traceCache();
                }
            }
            else if ("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // If there was no saved playlist to load, expand it again.
                loadExpandedPlaylist();
            }
            else if ("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Find out if the audio service has no playlist or the same playlist.
                // If so, then we'll update it after we assign the new playlist.
                boolean sameAsAudioService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSameAs(playlist)));

                // Get current repeat mode and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist and the UI, then the audio service if it
                // has the same playlist.
                Playlist expandedPlaylist = Audio292989_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike LOADED, nothing is saved here, because the expand request already
                    // asks the manager to save after expanding. The playback UI is not refreshed
                    // either.
                    if (sameAsAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceCache();
                }

                // Stop the progress indicator if it's running.
                stopRefreshAnimation();
            }
            else if ("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action))
            {
                // Do nothing.
            }
            else if ("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.ERROR"
                .equals(action))
            {
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner; load and
                // save errors are ignored. valueOf throws if the status extra holds an unknown
                // name.
                String statusName = intent.getStringExtra(
                    "com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator if it's running.
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    /** Always true; the result is not used. */
    private static boolean traceRefresh()
    {
        return true;
    }
    /** Always false; the result is not used. */
    private static boolean traceSeekBar()
    {
        return false;
    }
    /** Always true; the result is not used. */
    private static boolean traceNowPlaying()
    {
        return true;
    }
    /** Always false; the result is not used. */
    private static boolean traceCache()
    {
        return false;
    }
    /**
     * Loads a playlist from the cached playlist file.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Create an Intent to ask the playlist manager to load a saved playlist.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.action.LOAD",
            null, this, Audio292989_PlaylistManager.class);
        // Put the name of the file where we cache the playlist.
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
            "Audio292989_playlist.json");
        // Put the maximum age for the saved file.
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes one day
        // (86400000 ms), or 0 when it restores a track info request, and onRestart passes one day.
        startService(intent);
    }
    /**
     * Parses metadata text into its various components
     * @param item AudioItem corresponding to the track.
     * @param metadata Metadata for the track.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        // Album, artist and year are always reset to empty here, so their dialog sections stay
        // hidden; only the title, the stream lines and the description can carry text.
        trackInfoTitle = item.title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        // The metadata is compared by reference with the shared empty instance, so only a real
        // result adds the stream lines.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                // Example: item title Track and song title Song give Track, two line separators,
                // then Song.
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                    metadata.getSongTitle();
            }
            // The first line reads online when streamStatus is nonzero and offline otherwise.
            // Current and unique listeners, peak, maximum and bitrate follow, one per line.
            trackInfoShoutcast = getString(metadata.streamStatus != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator + getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoDescription = item.description;
    }
    /**
     * Updates the UI when metadata is received.
     * @param item AudioItem corresponding to the track.
     * @param metadata Metadata for the track.
     */
    void showTrackInfo(final AudioItem item,
        final ShoutcastMetadata metadata)
    {
        // Show track info.
        trackInfoTask = null;
        // Clearing the task and item first marks the fetch as finished, so a late cancel of the
        // progress dialog finds nothing to cancel.
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posting to the handler runs the dialog work on the main thread, whatever thread
            // delivered the metadata.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog.
                    removeDialog(PROMPT_TRACK_INFO);
                    // Fill track info string.
                    fillTrackInfo(item, metadata);
                    // Reset scroll state.
                    trackInfoScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // only fills the views when it is set.
                    showDialog(SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Updates the shuffle indicator to reflect the specified status.
     * @param mode Current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL and unknown modes draw the shuffle icon in the secondary color. SHUFFLE only
        // recolors to primary and keeps the drawable already set.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the shuffle mode and saves the shuffle mode state.
     * @param shuffleMode New shuffle mode.
     * @param toastMessage Message to display in toast, or an empty
     * string or null if no toast should be displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Applies the mode to both this screen's playlist and the service's, saves it under
        // PLAYLIST_MODE, and shows a toast when a message is given.
        Playlist updatedPlaylist = null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Each switch to SHUFFLE reshuffles the local playlist, even if it was already
                // shuffled.
                playlist.shuffle();
            }
        }
        if (audioService != null)
        {
            updatedPlaylist = audioService.getPlaylist();
        }
        if (updatedPlaylist != null)
        {
            updatedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Re-randomize the playlist only if its tracks
                // are not the same as the current playlist tracks.
                boolean reshuffle = true;
                if (playlist != null)
                {
                    // The service's playlist is reshuffled only when its order differs from ours.
                    // When it is the same object adopted in onServiceConnected, the local shuffle
                    // above already reordered it, hasSameOrder is true, and it is not shuffled a
                    // second time.
                    reshuffle = (updatedPlaylist.hasSameOrder(playlist) ==
                        false);
                }
                if (reshuffle)
                {
                    updatedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode state.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored in preferences because getShuffleMode reads the mode from there first.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // Display a toast if the message is non-empty.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }
    /**
     * Updates the repeat indicator to reflect the specified status.
     * @param mode Current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes use the repeat icon in the secondary color, ALL_TRACKS the same
        // icon in primary, and ONE_TRACK the repeat-one icon in primary.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Sets the repeat mode and saves the repeat state to the app settings.
     * @param repeatMode New repeat mode.
     * @param toastMessage Message to display in toast, or an empty
     * string or null if no toast should be displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than by
        // editing the service's playlist directly.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save repeat mode state.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display a toast if the message is non-empty.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }
    /**
     * Returns the app preferences.
     */
    private SharedPreferences getAppPrefs()
    {
        // A private preferences file shared by the mode getters and setters. It is separate from
        // getPreferences, which holds the list position and playback state.
        return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Retrieves the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preferences win: the stored name, or SEQUENTIAL when nothing is stored. The playlist and
        // service fallbacks run only when the preferences object is null. valueOf throws if the
        // stored name no longer matches a mode.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Retrieves the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup as getShuffleMode, under REPEAT_MODE with OFF as the default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Reload the list of tracks.
     */
    private void refreshList()
    {
        // Exit if there's no list to refresh.
        if (recyclerView == null)
        {
            return;
        }

        // Create the adapter, or update the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio292989));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Move to the last list position and play the specified track, if any.
        SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
        if (savedData != null)
        {
            // Scrolls back to the first fully visible row that savePlaybackState stored, or to 0
            // when nothing is stored.
            int listIndex = savedData.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            // If we were told to autoplay a specific track, just do that.
            if (autoPlayTrack >= 0)
            {
                // Autoplay starts only when the service is stopped, or paused on another playlist;
                // otherwise the request is dropped, so returning to this screen never interrupts
                // current playback. Example: a service playing this list keeps playing, and
                // autoPlayTrack is still reset to -1.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) &&
                    (!isSamePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // Otherwise, just play the first track if we're refreshing.
            else if (refreshPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) &&
                    (!isSamePlaylist)))
                {
                    playTrack(0);
                }
            }
            // refreshPending is cleared only when both playlist and service exist. Otherwise it
            // waits for onServiceConnected to handle it.
            refreshPending = false;
        }
    }
    /** Turn on the refresh animation. */
    private void startRefreshAnimation()
    {
        // Before the menu exists, refreshSpinning records the request, and onCreateOptionsMenu
        // calls back here once refreshMenuItem is set.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }
    /** Turn off the refresh animation. */
    private void stopRefreshAnimation()
    {
        // Also drops any spin that was only requested, so a menu created later will not start it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    /**
     * Disables the player display if the player isn't playing this playlist,
     * or updates it from the audio service.
     */
    private void refreshPlaybackUi()
    {
        // Get the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop clears it. Without it,
        // nothing in the player is updated.
        if (seekBar != null)
        {
            // If the audio service isn't playing this playlist, disable the
            // seek bar and reset the times.
            if ((audioService == null) || (isPlayingThisPlaylist() == false))
            {
                // With no service or another playlist, the controls go idle at 0:00, the title
                // shows no-track, and the list is redrawn so no row is marked current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                // Notify the adapter so the current track is no longer
                // bolded.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            // It is the current playlist.
            else
            {
                seekBar.setEnabled(true);

                // If we are not preparing for playback, update the current
                // and total times.
                if (audioService.isPrepared())
                {
                    // Update seekbar range.
                    seekBar.setMax(audioService.getDuration());

                    // Update track information.
                    if ((trackTitleView == null) || (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track))))
                    {
                        // The service's text replaces the title only when none is shown or it is
                        // the no-track text, so a message such as an error stays visible.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update position.
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means no position, and the bar and text then show zero.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update total time.
                    currentPosition = audioService.getDuration();
                    // The position variable is reused for the duration; a duration of -1 shows
                    // 0:00.
                    setTotalTimeText((currentPosition != -1) ?
                        TimeFormat.format(currentPosition) : "0:00");

                    // If it's playing, then update the player status in one
                    // second.
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second poll, which keeps reposting itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // If we're preparing for playback, reset the seek bar.
                else
                {
                    seekBar.setProgress(0);
                }

                // Set change listener so you can update playback time and show new
                // time position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is the service's;
                        // otherwise just the time label follows the thumb.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing.
                    }
                });
                if (audioService != null)
                {
                    // Buttons follow the service's live playing state after the listener is set.
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }
    }
    /**
     * Saves the list position and playback state in the preferences.
     */
    private void savePlaybackState()
    {
        // Save current track list index in preferences.
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when none is fully visible, is stored as listIndex
            // for refreshList. Nothing at all is saved when the layout manager is null, including
            // the playback state.
            int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            lastVisiblePosition = ((lastVisiblePosition == -1) ?
                0 : lastVisiblePosition);
            SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
            if (savedData != null)
            {
                SharedPreferences.Editor savedDataEditor = savedData.edit();
                if (savedDataEditor != null)
                {
                    savedDataEditor.putInt("listIndex", lastVisiblePosition);
                    if (playlist != null)
                    {
                        // The playlist's state name and current index are stored next to the list
                        // position.
                        savedDataEditor.putString("playerState", playlist.playbackState.name());
                        savedDataEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    savedDataEditor.commit();
                }
            }
        }
    }
    /**
     * Returns true if the audio service is playing this list.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False if either side is null. Sameness is decided by Playlist.isSameAs against the
        // service's current playlist.
        return ((audioService != null) && (playlist != null) &&
            (playlist.isSameAs(audioService.getPlaylist())));
    }
    /**
     * Generates the analytics event name.
     */
    private static String analyticsEventName()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Updates the appearance of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when isPlaying is true and the service plays this playlist; otherwise
        // play shows. Example: the service plays another list and a caller passes true, yet play
        // stays visible.
        boolean showUpdated = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showUpdated)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showUpdated)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /** Sets the total time text. */
    private void setTotalTimeText(String text)
    {
        // Looks the view up until it is found, then reuses it.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    /** Sets the current time text. */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    /** Sets the track title text and remembers it. */
    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view cannot be found, so comparisons against
        // no-track and the saved state still work.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    /**
     * Applies the toolbar text colors to the music controls.
     * @param color Primary color, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(int color)
    {
        // -1 means no swatch color was given. The primary color then comes from the toolbar
        // theme's text color when that theme attribute is set; otherwise the previous primary
        // stays.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // Secondary starts equal to primary, and becomes the theme's secondary text color derived
        // from primary when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }
        // Play, pause, previous, next, the title and both times get the primary color; the shuffle
        // and repeat indicators get the secondary one.
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null)
        {
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
        {
            imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }
    /**
     * Gets the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio292989_activity_title);
    }
    /**
     * Gets the activity type for analytics.
     */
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
        // The parent screens' class names come from a string array resource.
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
        // The navigation helper decides reachability for the material theme.
        return (themeHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the Write Settings screen.
        if (requestCode == 50)
        {
            // Request code 50 comes from requestWriteSettingsPermission's launch of the Write
            // Settings screen. If write access is now granted and a request is pending, it
            // continues to the storage permission check; if not, the pending request is dropped.
            if (canWriteSystemSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    writeSystemPermissions(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Handles events from the buttons in the player.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int selected = v.getId();

            // Play/resume player from current position.
            if (selected == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service every time, then asks it to play the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Pause playback.
            else if (selected == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // Stop playback.
            else if (selected == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            // Play previous item, or just select it if this is not the
            // current playlist.
            else if (selected == R.id.prev)
            {
                // While the service plays this playlist, previous and next go through it.
                // Otherwise only the local selection moves, and the list redraws so the marker
                // follows it.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Select previous track.
                    if (playlist != null)
                    {
                        playlist.previous();

                        // Notify the adapter so the current track is bolded,
                        // and the non-current tracks are not.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Same thing as above, but from the other direction.
            else if (selected == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Notify the adapter so the current track is bolded,
                        // and the non-current tracks are not.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Toggle shuffle/sequential.
            else if (selected == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, so repeated taps alternate between SHUFFLE and
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            // Cycle through single, all and off.
            else if (selected == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        // Repeat the track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat the playlist
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Don't repeat
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /** Creates a context menu for the specified item. */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int track)
    {
        // The menu group id names the action and the item id carries the track index, and
        // onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ((playlist != null) && (playlist.isValidIndex(track)))
        {
            AudioItem item = playlist.getItem(track);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // Without an item there is no info entry, but the sound and share entries are
                // still added and fail later with a toast.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add the ringtone option only if it's a phone device.
            if ((ringtoneAllowed) && (isPhoneDevice()))
            {
                // The ringtone entry needs both the flag and a phone radio; notification and alarm
                // only need their flags.
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Plays the selected track.
     * @param track Index of the track that was selected.
     */
    @Override
    public void onTrackClick(int track)
    {
        // Negative indexes are ignored.
        if (track < 0)
        {
            return;
        }
        playTrack(track);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    /** Handles the track list context menu items. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track index, so the superclass handles it.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action and the item id is the track index set in
        // onCreateTrackMenu.
        int groupId = item.getGroupId();

        // Track info.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null)
                {
                    selectedItem.type.isLiveStream();
                    // Kept so that onPrepareDialog for PROMPT_TRACK_INFO knows which item to
                    // fetch.
                    pendingTrackItem = selectedItem;
                    showDialog(PROMPT_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                // Sound entries first need write-settings access. Without it, the request is
                // stored and the system screen offered, and the request continues in
                // onActivityResult.
                if (ringtoneAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        writeSystemPermissions(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        writeSystemPermissions(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        writeSystemPermissions(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null)
                        {
                            String trackText = formatTrackText(selectedItem);
                            String shareText = (trackText.length() == 0) ?
                                getString(R.string.listening_to,
                                AppStrings.getName(this, defaultNameId)) : trackText;
                            // Shared as plain text through ACTION_SEND, falling back to the app
                            // name when the track text is empty.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream())
                    {
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents distinct.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent(
                            "com.fenretro.sholawatupinipinoffline.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                            itemId);
                        playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra(
                            "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio292989_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio292989_PlaylistManager.createLoadIntent(this,
                            "Audio292989_playlist.json");
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title and a pending load of the saved playlist file, so it can be fired
                        // later by the download without this activity.
                        playIntent.putExtra(
                            "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId,
                            playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly; otherwise an intent starts the cache service with the
                                // same autoplay request.
                                cacheService.download(selectedItem.uri, false, true,
                                    playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                                    selectedItem.uri);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isRemote() &&
                        !selectedItem.type.isLiveStream())
                    {
                        // Only remote tracks that are not live streams can be downloaded; any
                        // other track falls through.
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                            "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                            selectedItem.uri);
                        downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY",
                            false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if ((playlist != null) && (cacheService != null))
                {
                    // Cancelling needs the bound cache service and has no intent fallback.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track.
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the current track.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    // Pause and stop only act on this playlist's current track while the service
                    // plays it.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                // Stop the current track.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewind the track.
                if ((audioService != null) && (playlist != null))
                {
                    boolean updated = false;
                    // Rewind seeks the playing track to 0. For any other track only the stored
                    // cache progress is reset, and the list redraws when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated)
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
                // Delete the cached file.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletes through the bound service, or starts the cache service with
                            // a DELETE intent when it is not bound.
                            cacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                            "com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI",
                            selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // A break leads here, so every group handled above consumes the event even when nothing
        // was done.
        return true;
    }
    /**
     * Starts playing the selected track.
     * @param track Index of track in current playlist.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
        {
            // The current index is set first, so the list and the Play button agree on the
            // selection even when no service exists.
            playlist.setCurrentIndex(track);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            // The item comes from the adapter rather than the playlist; with no adapter or no
            // service, nothing is sent.
            item = (AudioItem) adapter.getItem(track);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Now send the track to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;

            // Bind to the audio service if it hasn't already been bound. Otherwise,
            // refresh the player and list state.
            if (!serviceBound)
            {
                serviceBinding = true;
                // When not yet bound, the play intent is also used as the bind intent, and the UI
                // refresh then comes from onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * A single helper shared by every instance, used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper themeHelper
        = new AndromoActivity.NavigationHelper();
    /**
     * Initializes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, restores saved state, then either waits for a
        // busy playlist manager, asks it for the playlist, or builds the playlist directly.
        super.onCreate(savedInstanceState);
        // Create broadcast manager for local messages.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Update the actionbar to match the content.
        setToolbarTitle(R.string.Audio292989_activity_title);
        ImageButton button;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // setInflatedId(-1) passes NO_ID, so the inflated root keeps the id from its own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Retrieve buttons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // Initialize RecyclerView. It gets populated by refreshList().
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here and elsewhere without null
        // checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameId == -1)
        {
            // Resolved once per instance and used as the fallback name in share texts.
            defaultNameId = AppStrings.getSourceId(this);
        }

        // Get information from previous state (screen rotation, etc.)
        boolean areTrackSourcesAvailable = false;
        Bundle bundle = savedInstanceState;
        // An open info dialog or a pending info request makes the track sources needed, and
        // loadPlaylist then gets a maximum age of 0 instead of one day.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            areTrackSourcesAvailable = showingTrackInfo;

            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                areTrackSourcesAvailable = true;
            }

            // Retrieve dialog info.
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Get song title.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // Restores the title immediately, before any service broadcast arrives.
                setTrackTitle(statusText);
            }

            // Retrieve animation state. These are applied in the next call
            // to onCreateOptionsMenu().
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            // Applied later in onCreateOptionsMenu, which is when the refresh item exists.
            needRefresh = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we were called with instructions to autoplay a track.
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra, -1 when absent, is used once the service connects or the
            // list refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Get the playlist. If the playlist manager is busy, then wait for
        // it to send us a message on completion. Otherwise, load the playlist.
        refreshPending = false;
        // If the manager is already loading or expanding, this screen waits for its broadcast
        // instead of sending another request. Without saved state, expandability is worked out
        // again so the refresh action shows.
        if (Audio292989_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio292989_track_types,
                    R.array.Audio292989_track_files);
                needRefresh = playlistExpandable;
            }

            // Show the progress indicator while the playlist is expanding.
            if (Audio292989_PlaylistManager.isExpanding(this))
            {
                // The spinner only runs for an expand, not for a load.
                startRefreshAnimation();
            }
        }
        else
        {
            // If our playlist is "expandable," ask the playlist manager service
            // to give us a playlist. Otherwise, build it from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio292989_track_types,
                R.array.Audio292989_track_files);
            // Expandable playlists come from the manager. Others are built here from the resource
            // arrays with the asset folder and the saved modes, and shown at once.
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is one day; 0 is used when restoring a track info request.
                loadPlaylist(((!showingTrackInfo) && (!areTrackSourcesAvailable)) ?
                    86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The folder must match the one in loadExpandedPlaylist, so that both builds read
                // the same assets.
                expander.folder = "Audio292989/playlist_775141_245788_292989";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                    R.array.Audio292989_track_files,
                    R.array.Audio292989_track_titles,
                    R.array.Audio292989_track_descriptions,
                    R.array.Audio292989_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                // Uses this class name as the id, the same id that loadExpandedPlaylist uses, so
                // both builds carry the same id.
                loadedExpander.id = getClass().getName();
                playlist = loadedExpander.build();
                // Refresh the UI with the loaded playlist.
                refreshList();
            }
        }

        // Volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loaded again in onDelayedAdLoad.
        AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
        // Save display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Apply default toolbar colors until we get the swatch.
        applyToolbarColor(-1);
    }
    /**
     * Initializes the dialogs used by this activity.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag keeps onSaveInstanceState from restoring a closed
                            // dialog.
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
            case PROMPT_TRACK_INFO:
                // Cancelling the progress dialog cancels the running info task and removes the
                // cached dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROMPT_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultStartingColor, int adjustedContrastColor)
    {
        // If the swatch is valid, use its color as the music controls background.
        if (defaultStartingColor != -1)
        {
            // -1 means no usable swatch, in which case the background is left as it is.
            toolbarColor = defaultStartingColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // Update music control icon colors.
        applyToolbarColor(adjustedContrastColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
    /**
     * Displays the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share menu item as an action.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If the playlist can be refreshed, keep the refresh action and start
        // its animation if it was requested before the menu existed.
        if (needRefresh)
        {
            // refreshMenuItem is kept only when the refresh action is needed, and a spin requested
            // earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Display an ad.
        AdManager.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy()
    {
        // Cancel the metadata task, if any.
        if (trackInfoTask != null)
        {
            // Cancels any info fetch and drops the pending item and the service reference;
            // unbinding already happened in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Release service reference.
        audioService = null;
        super.onDestroy();
    }
    /** Handles clicks to the options menu. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int selected = item.getItemId();
        boolean itemHandled = false;

        if (selected == R.id.refresh)
        {
            // Save the playback state and ask the playlist manager service to
            // expand the playlist again.
            savePlaybackState();
            loadExpandedPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
        }
        else if (selected == R.id.goto_current_track)
        {
            // Always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        }
        else if (selected == R.id.share)
        {
            String shareTitle = "";
            // Prefers the service's now-playing text and shareable URL, which come from whatever
            // the service is playing. Otherwise it uses the local current track, and otherwise the
            // app name.
            if ((audioService != null) && (audioService.isPrepared()))
            {
                String currentTitle = audioService.getNowPlayingText();
                if ((currentTitle != null) && (currentTitle.length() > 0) &&
                    (!currentTitle.equals(getString(R.string.no_track))))
                {
                    shareTitle = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null)
                    && (currentItem.hasShareableUrl()))
                {
                    if (shareTitle.length() > 0)
                    {
                        shareTitle += " ";
                    }
                    shareTitle += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem = playlist.getCurrentItem();
                shareTitle = formatTrackText(currentItem);
            }
            // If there was no title, use the default name.
            if (shareTitle.length() == 0)
            {
                shareTitle = getString(R.string.listening_to,
                    AppStrings.getName(this,
                    defaultNameId));
            }
            // Build intent and start it.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
            startActivity(sendIntent);
            itemHandled = true;
        }
        else if (selected == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            // Shuffle choices leave itemHandled false, so the superclass also receives them and
            // its answer is what is returned.
            setShuffleMode(shuffleMode, null);
        }
        else if (selected == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        }
        else if (selected == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat choices are only handled when a playlist exists; without one they go to
                // the superclass.
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (selected == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (selected == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                itemHandled = true;
            }
        }
        else if (selected == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
        }
        if (itemHandled == false)
        {
            // Let the base class handle other items.
            if (super.onOptionsItemSelected(item))
            {
                itemHandled = true;
            }
        }
        return itemHandled;
    }
    /** Called when the activity is about to be hidden. */
    @Override
    protected void onPause()
    {
        // The state is saved on every pause, so a return to the screen scrolls back to the same
        // rows.
        super.onPause();

        // Save the current state so we can restore if the user returns to the
        // app.
        savePlaybackState();

        // Pairs with onRetainCustomNonConfigurationInstance and clears the flag after a
        // configuration change.
        retainingInstance = false;
    }
    /**
     * Prepares the track info dialogs before they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every show. For SHOW_TRACK_INFO it fills the title and shows each section
        // (artist, album, year, stream, description) only when its text is non-empty. For
        // PROMPT_TRACK_INFO it starts the fetch.
        if (id == SHOW_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows the no-title string.
                    titleView.setText((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                // Artist
                View titleHeading = trackInfoView.findViewById(
                    R.id.artist_heading);
                View line = trackInfoView.findViewById(
                    R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album title
                titleHeading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                titleHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                titleHeading = trackInfoView.findViewById(
                    R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore vertical scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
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
                }
                else
                {
                    if (titleHeading != null)
                    {
                        titleHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Start metadata retrieval for the pending track.
        else if (id == PROMPT_TRACK_INFO)
        {
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which case
            // empty metadata is shown at once.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null)
            {
                // Streams: ask for stream metadata unless the page is known to be bad.
                if (currentItem.type.isLiveStream())
                {
                    if (hasNewHtml(currentItem.uri))
                    {
                        pendingTrackItem = currentItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackDownloadListener(this, currentItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { currentItem.uri });
                    }
                    else
                    {
                        showTrackInfo(currentItem, ShoutcastMetadata.empty());
                    }
                }
                // Files: read the metadata from the asset or the remote file.
                else
                {
                    pendingTrackItem = currentItem;
                    // Asset and remote files share one callback that shows the result.
                    StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
                    {
                        @Override
                        public void onMetadata(ShoutcastMetadata metadata)
                        {
                            showTrackInfo(currentItem, metadata);
                        }
                    };
                    if (currentItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String filename = currentItem.uri;
                            // Asset paths get the playlist folder, or the fixed asset folder when
                            // there is no playlist, as a prefix; an empty folder leaves the URI
                            // unchanged. Example: folder A and uri b.mp3 open A/b.mp3.
                            String folder = (playlist != null) ? playlist.folder : "Audio292989/playlist_775141_245788_292989";
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch (IOException exc)
                        {
                            // On failure the fetch is abandoned and the dialog shows empty
                            // metadata.
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Remove the progress dialog and show empty data.
                                        removeDialog(PROMPT_TRACK_INFO);
                                        showTrackInfo(currentItem,
                                            ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { currentItem.uri });
                    }
                }
            }
            else
            {
                // There is no pending item after a restore without one, so the progress dialog
                // closes at once and the failure is told.
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    /**
     * Checks the current shuffle and repeat modes in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the appropriate shuffle mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry that matches the saved shuffle mode.
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeSubmenu = shuffleMenu.findItem(itemId);
                if (shuffleModeSubmenu != null)
                {
                    shuffleModeSubmenu.setChecked(true);
                }
            }
        }

        // Check the appropriate repeat mode.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF and any unknown mode check the off entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeSubmenu = repeatMenu.findItem(itemId);
                if (repeatModeSubmenu != null)
                {
                    repeatModeSubmenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Process the result from requesting storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // If the permission request was granted, then continue with the request.
        switch (requestCode)
        {
            // Codes 1 to 3 are the storage requests from writeSystemPermissions, and a grant
            // continues with the matching sound type for pendingTrackIndex. The pending values are
            // cleared afterwards for every code.
            case 1:
                // Android returns an empty result when the request is interrupted, and that case
                // is treated as denied.
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /** Reloads or re-expands an expandable playlist when the activity restarts. */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. EXPANDED status asks for a new expansion, and
        // SAVED loads the file with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            // If the playlist expanded in the background, then reload it.
            PlaylistStatus status = Audio292989_PlaylistManager.getStatus(
                this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Records that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save track-related state.
        if (pendingTrackItem != null)
        {
            // The keys written here must match the reads in onCreate.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The live scroll position is saved only while the dialog shows; otherwise
                // TrackInfoScrollY is left out and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Save progress indicator state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        // Save playlist expansion state.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save now-playing text.
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service only if it's not bound already.
        if ((serviceBound == false) && (serviceBinding == false))
        {
            // serviceBinding is set before bindService, so a repeated onStart before the
            // connection arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it only after it has
        // connected.
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START",
            null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver for audio service messages.
        if (audioReceiver == null)
        {
            IntentFilter filters = new IntentFilter(
                "com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Each receiver is registered only when its field is null, and onStop unregisters
                // it and nulls the field, so each start registers each receiver once.
                broadcastManager.registerReceiver(audioReceiver, filters);
            }
        }

        // Register broadcast receiver for ringtone setter messages.
        if (ringtoneReceiver == null)
        {
            IntentFilter filters = new IntentFilter(
                "com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
            filters.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filters);
            }
        }

        // Register broadcast receiver for playlist manager messages.
        if (playlistReceiver == null)
        {
            IntentFilter filters = new IntentFilter(
                "com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filters.addAction("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filters);
            }
        }

        // Now that we're ready, force an update.
        refreshPlaybackUi();
    }
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is busy with it.
        if ((playlistExpandable) && (Audio292989_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            // Skipped while the manager is saving or expanding, so no second request is sent while
            // it is still busy with this playlist.
            savePlaylistFile();
        }

        // Cancel any active cache task.
        if (cacheTask != null)
        {
            // cancel(true) makes the task's loop stop and keeps onPostExecute from touching the
            // list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release service connection.
        if (serviceBound)
        {
            // unbindService is only called after a completed connection, because serviceBound is
            // set in onServiceConnected.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset UI status.
        trackTitleView = null;
        // The cached views are cleared so the next start looks them up again, and the spinner
        // stops with its pending request dropped.
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing.
    }
    /** Sets the content view. */
    @Override
    protected void setContentView()
    {
        // Supplies the layout that the superclass inflates.
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the "listening to" text for a track.
     * @param item AudioItem containing information to display.
     */
    private String formatTrackText(AudioItem item)
    {
        // Builds title (album, season, episode) from only the non-empty parts, separated by
        // commas, then adds the URI when it is shareable. Example: title T, album A and episode 2
        // give T (A, 2). With no title the URI alone is used, and the result is always wrapped in
        // the listening-to string, even when empty.
        String trackText = "";
        if (item != null)
        {
            String currentTitle = item.title;
            if ((currentTitle != null) && (currentTitle.length() > 0))
            {
                String albName = item.album;
                String albSeason = item.season;
                String albEpisode = item.episode;
                boolean hasAlbum = (albName != null) && (albName.length() > 0);
                boolean hasAlbSeason = (albSeason != null) && (albSeason.length() > 0);
                boolean hasAlbEpisode = (albEpisode != null) && (albEpisode.length() > 0);
                // Add album and season/episode strings in parentheses if any
                // of them are not empty.
                if (hasAlbum || hasAlbSeason || hasAlbEpisode)
                {
                    currentTitle = currentTitle + " (";
                    if (hasAlbum)
                    {
                        currentTitle += albName;
                        if (hasAlbSeason)
                        {
                            currentTitle += ", " + albSeason;
                        }
                        if (hasAlbEpisode)
                        {
                            currentTitle += ", " + albEpisode;
                        }
                    }
                    else
                    {
                        if (hasAlbSeason)
                        {
                            currentTitle += albSeason;
                            if (hasAlbEpisode)
                            {
                                currentTitle += ", " + albEpisode;
                            }
                        }
                        else if (hasAlbEpisode)
                        {
                            currentTitle += albEpisode;
                        }
                    }
                    currentTitle += ")";
                }
                // Append the URI if it should be shared.
                if (item.hasShareableUrl())
                {
                    if (currentTitle.length() > 0)
                    {
                        currentTitle += " ";
                    }
                    currentTitle += item.uri;
                }
                trackText = currentTitle;
            }
            else
            {
                // Without a title, use the URI.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    trackText = item.uri;
                }
            }
        }

        // Set up the "listening to" string.
        return getString(R.string.listening_to, trackText);
    }
    /**
     * Returns true unless the telephony service reports no phone radio.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
    /** Shows a toast with the specified message. */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One toast is reused, so fast mode changes replace its text instead of queueing more
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Assigns the selected track as the current ringtone, notification sound,
     * or alarm sound.
     * @param track Selected track.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtoneFromTrack(int track, int ringtoneType)
    {
        // Make sure external storage is available.
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; otherwise a toast names the sound type and nothing
        // else happens.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectedItem = null;
            // An invalid index leaves selectedItem null and shows the could-not-get-item toast.
            if (playlist.isValidIndex(track))
            {
                selectedItem = playlist.getItem(track);
            }
            if (selectedItem != null)
            {
                // Live streams can't be used.
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    // The ringtone type needs a phone radio, while notification and alarm sounds
                    // are allowed on any device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Ask the SetRingtoneService to set the sound.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder for resolving asset
                    // paths, and the RingtoneManager type.
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns the name of the specified ringtone type.
     * @param type Ringtone type (1 = ringtone, 2 = notification sound, 4 = alarm sound).
     */
    private String getRingtoneTypeName(int type)
    {
        int stringId = 0;
        // Any other value throws IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }
    /** Resets the blink controller and makes the current time visible. */
    private void startTitleBlink()
    {
        // Stops blinking and shows the time, but does nothing until currentTimeView has been
        // looked up.
        if ((blinkController != null) && (currentTimeView != null))
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /** Returns true if the path differs from the last bad page address. */
    private boolean hasNewHtml(final String htmlPath)
    {
        // A null path never counts as new.
        return ((htmlPath != null) && (htmlPath.equals(lastBadHtml) == false));
    }
    /**
     * Asks the user to grant WRITE_SETTINGS through the Write Settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackNumber)
    {
        // Remember the track and request code for when we get a result.
        pendingRequestCode = requestCode;
        // Stored so onActivityResult can continue the same request after the settings screen
        // closes.
        pendingTrackIndex = trackNumber;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own entry on the Write Settings screen.
                        intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
                        // Request code 50 is the one onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    // Handle cancel.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset request codes.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Reset request codes.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }
    /**
     * Returns true if the app may write system settings, which is needed
     * to set ringtones and notification sounds.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;
        // Before Android 6.0 (API 23, M) the permission is granted at install time, so the result
        // is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Sets the ringtone, notification or alarm sound once the storage
     * permission is granted, requesting it first if needed.
     * @param requestCode Request code (1 = ringtone, 2 = notification, 3 = alarm).
     * @param position Playlist item position.
     */
    private void writeSystemPermissions(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Stores the request, then checks storage permission: if it is missing, either a rationale
        // dialog or a direct request follows, and onRequestPermissionsResult continues. If it is
        // granted, the sound is set now and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, a dialog explains first, and OK
            // requests the permission with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission for the pending request.
                                ActivityCompat.requestPermissions(Audio292989.this, new String[]
                                {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            // Handle cancel.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset request codes.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Reset request codes.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // The request code is 1, 2 or 3, matching the cases in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]
            {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }

        // Permission is already granted.
        switch (requestCode)
        {
            case 1:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Shows a confirmation dialog with OK and cancel buttons.
     * @param message Message for the confirmation.
     * @param listener Listener to call when OK or cancel is pressed.
     * @param cancelListener Listener to call if the dialog is dismissed
     * instead of pressing OK or cancel.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons use the same listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Asks the playlist manager to expand the playlist from the resource
     * arrays and save it. The playlist manager broadcasts the result.
     */
    private void loadExpandedPlaylist()
    {
        // Makes a playlist built from the resources the manager's current playlist, then sends
        // EXPAND with the resource array ids, the file name and the save-after flag, and starts
        // the spinner.
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio292989_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio292989/playlist_775141_245788_292989";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio292989_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio292989_track_files);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio292989_track_titles);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio292989_track_descriptions);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio292989_track_types);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
            "Audio292989_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start the progress indicator.
        startRefreshAnimation();
    }
    /**
     * Saves a playlist to the cached playlist file.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292989.PlaylistManager.action.SAVE",
            null, this, Audio292989_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
            "Audio292989_playlist.json");
        // The manager saves its current playlist, so ours is set as current before the request.
        Audio292989_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /** Synchronizes a playlist with the one in the audio service, if any, and hands it to the service. */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.beginSync();

                // If the service's playlist already matches ours, only the playback state is
                // copied. Otherwise the new playlist must be the same as the service's, or the
                // method returns without handing it over. Then the service's current track is
                // located in the new playlist.
                if (audioServicePlaylist.matches(playlist) == false)
                {
                    // Only sync a playlist that matches the one in the service.
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int currentTrack = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item at it is the service's
                    // current item. Otherwise the item is searched by equality and then by URI,
                    // and the result is -1 when it is absent.
                    if ((currentTrack == -1) || (AudioItem.areSame(
                        audioServicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            // Try matching by URI instead.
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // isValidIndex rejects -1, so an unmatched track leaves the new playlist's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Keep the playback state of the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, so in that case a new playlist is
            // always handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
}
