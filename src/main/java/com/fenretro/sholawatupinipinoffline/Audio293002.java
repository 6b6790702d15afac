/*
 * An activity that shows a fixed audio playlist with transport controls, a seek bar and a
 * per-track context menu. Playback is delegated to a bound AudioService, downloads to a bound
 * AudioCacheService, and loading, expanding and saving the playlist JSON to
 * Audio293002_PlaylistManager. onCreate builds the playlist or asks the manager for it, and
 * onStart binds the services and registers local broadcast receivers. The binding callback and the
 * receivers then reconcile the activity's playlist with the service's copy and redraw the
 * controls; onStop saves the playlist and undoes the bindings. The playlist, audioService and the
 * pending ringtone request fields are state shared by nearly every method.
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

@SuppressWarnings("unused")
public class Audio293002 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of the activity; it is consulted only by
     * isParentReachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Index used to look up the app's display name for share text; -1 means not yet resolved, and
     * onCreate fills it from AppStrings.getSourceId.
     */
    int appIndex = -1;
    /**
     * A sound-assignment request that is waiting on a permission or settings grant: pendingType
     * holds the menu code (1 ringtone, 2 notification, 3 alarm), pendingTrackIndex the playlist
     * position, and -1 in either means nothing is pending. Every completion path (grant, denial,
     * cancel) resets both to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Kept and reused by showToast, so repeated shuffle or repeat toggles replace the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Tint for enabled controls and text; the initial value is kept only if applyToolbarColors
     * finds no toolbar theme to derive a colour from.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat indicators in their off state; applyToolbarColors first copies
     * activeColor and then, when a toolbar theme exists, replaces it with the theme's secondary
     * text colour.
     */
    private int inactiveColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested covers the gap between
     * bindService and that callback, so a second onStart does not issue a duplicate bind; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to AudioService. On connect it decides whose playlist wins and then fires any
     * autoplay request that arrived before the service was available.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service rather than the service itself; its
            // get() can yield null, which is why the code below re-checks audioService before each
            // use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this playlist, start the blinking of the
            // elapsed-time text so the paused state is visible right after rebinding.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service is handed this playlist with autoplay off. If the service already
            // holds the same playlist, the activity adopts the service's instance so the list
            // shows its current index and progress. A service busy with a different playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launching intent takes priority over a
                // pending playlist load; both flags are cleared here so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators are drawn from the stored preferences rather than from the service's
            // playlist, so they match what the menus show.
            updateShuffleIcon(getShufflePref());
            updateRepeatIcon(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;
    TrackInfoTask trackInfoTask;
    /**
     * Connection to the cache service. Once connected it points the service at the shared cache
     * file, passes the activity-specific file name to mergeAndDeleteCache, and starts a
     * CacheSyncTask that reconciles cache records with files on disk and the current playback
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio293002_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, cacheService and audioService through this reference in
            // doInBackground, so it must be set before execute.
            cacheSyncTask.activity = Audio293002.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Switches that gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share action in the options menu.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Evaluates to "audio_event".
     */
    private static String getEventAction()
    { return "Audio" .toLowerCase() + "_event"; }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Text last put in the track title view. It is persisted across recreation and compared with
     * the no_track string to decide whether a newer title should replace it.
     */
    private String statusText;
    /**
     * Toggled on every blink tick; the value before toggling chooses visible or invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created during activity construction on the main thread, so runnables posted from the
     * track-info callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The refresh menu item is non-null only while the options menu contains it. progressPending
     * records a spinner request made before the menu existed, and needRefresh decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefresh;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * playlistLoadPending asks that track 0 start once both playlist and service are ready;
     * autoPlayTrack is the position requested by the launching intent, -1 for none.
     */
    private boolean playlistLoadPending;
    private int autoPlayTrack = -1;

    /**
     * Each time the controller runs this runnable it flips the elapsed-time text between visible
     * and invisible; resetBlink stops it and leaves the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private int rotation = -1;

    /**
     * Builds the controls, restores saved state, then either asks the playlist manager for the
     * playlist or builds it directly from resource arrays. Service binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int titleResId = R.string.Audio293002_activity_title;
        setToolbarTitle(titleResId);

        // Inflates the shared controls layout into the stub; NO_ID leaves the inflated root with
        // whatever id its layout file gives it.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily and cached; updatePlayPauseButtons repeats the same lookup
        // in case it runs before these lines have.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must contain R.id.recycler. Fixed size lets it skip re-measuring itself when items
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppStrings.getSourceId(this);
        }

        boolean showingTrackInfo = false;

        // The local showingTrackInfo is also set when a track-info fetch was in progress at save
        // time; it feeds the cache age chosen for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle keeps statusText and the view in step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch did not ask for a track to be played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playlistLoadPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON; maxAge
        // is 86,400,000 ms (24 h × 60 × 60 × 1000) normally, but 0 when a track-info dialog was
        // open or pending. A non-expandable playlist is built directly from the four resource
        // arrays and shown at once.
        if (!Audio293002_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition both stores the expandable flag for
            // onSaveInstanceState and chooses the branch.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio293002_track_types, R.array.Audio293002_track_files)) {
                needRefresh = true;
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander;
                playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio293002" + "/" + "playlist_775141_245788_293002";

                playlistExpander = playlistExpander.fromResources(this, R.array.Audio293002_track_files, R.array.Audio293002_track_titles, R.array.Audio293002_track_descriptions, R.array.Audio293002_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShufflePref();
                playlistExpander.repeatMode = getRepeatModePref();
                // The playlist id is the activity's class name, the same id expandPlaylist gives
                // the playlist it seeds the manager with.
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is sent; a fresh launch still
            // computes the expandable flag, while a recreated activity keeps the restored one. If
            // an expansion is running the spinner is requested, and startRefreshAnimation defers
            // it via progressPending when the menu is not built yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio293002_track_types, R.array.Audio293002_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio293002_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the text colour from the toolbar theme, because no
        // palette swatch is available yet.
        applyToolbarColors(-1);
    }

    /**
     * Context-menu items carry the track position as their item id and an action code as their
     * group id. Handled actions return true; anything whose preconditions fail breaks out and
     * still returns true after the switch, and only unknown groups or an item id of -1 reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1) {
            Intent sendIntent = null;

            switch (item.getGroupId())
            {
                case 1:
                {
                    // Codes 1 to 3 are ringtone, notification and alarm. Both paths return true at
                    // once: setAsSound may still ask for storage permission, and
                    // requestWriteSettings finishes asynchronously through onActivityResult with
                    // request code 50.
                    if (ringtoneEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsSound(1, position);
                            return true;
                        } else {
                            requestWriteSettings(1, position);
                            return true;
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsSound(2, position);
                            return true;
                        } else {
                            requestWriteSettings(2, position);
                            return true;
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setAsSound(3, position);
                            return true;
                        } else {
                            requestWriteSettings(3, position);
                            return true;
                        }
                    }
                    break;
                }

                case 4:
                {
                    // Shares a plain-text description of the selected track through the system
                    // chooser; a missing playlist or item shows an error toast and nothing is
                    // sent.
                    if (shareEnabled) {
                        AudioItem selectedItem;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String subject = getNowPlayingText(selectedItem);
                                if (subject.length() == 0) {
                                    String audioText = AppStrings.getName(this, appIndex);
                                    subject = getString(R.string.listening_to, audioText);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 6:
                {
                    if (playlist == null) {
                        return true;
                    }

                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem == null) {
                        return true;
                    }

                    boolean isLiveStream = selectedItem.type.isLiveStream();

                    // The item is stored for onPrepareDialog, which starts the actual fetch when
                    // progress dialog 3 is shown.
                    gettingTrackItem = selectedItem;

                    showDialog(3);
                    return true;
                }

                case 16:
                {
                    // Acts only when this playlist is the one the service holds and the position
                    // is valid; the service's pause action is sent by intent rather than by a
                    // direct method call.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent resumeIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(resumeIntent);
                            return true;
                        }
                    }
                    break;
                }

                case 17:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Resets a track's saved progress. For the playing playlist the service also seeks
                // to 0; otherwise only the cache record is reset. The adapter is redrawn so
                // progress bars reflect the change.
                case 18:
                {
                    boolean didSomething = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            didSomething = true;
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                            didSomething = true;
                        }
                    }

                    if (didSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the chosen position; the shared code after the switch
                // then returns true.
                case 14:
                case 15:
                {
                    playTrack(position);
                    break;
                }

                // Download-then-play: a PLAY intent for AudioService, carrying the track index,
                // playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the playlist JSON, is wrapped in a PendingIntent and handed to the cache
                // service to fire when the download finishes. Live streams and non-cacheable items
                // are skipped.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Separate request codes for the two PendingIntents keep the system
                            // from treating them as the same PendingIntent and replacing one with
                            // the other.
                            int requestCode = IdGenerator.next();

                            int index = position;
                            String title = selectedItem.title;

                            Intent pi = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this, AudioService.class);
                            pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", index);
                            pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID", playlist.id);
                            }
                            pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio293002_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio293002_PlaylistManager.createLoadIntent(this, "Audio293002_playlist.json");
                            pi.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, pi, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same URI
                                // and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Plain download with no autoplay, using the same bound-or-intent choice as the
                // download-and-play case.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadItem(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Deletes a track's cached copy, through the bound service when available or else
                // by starting the service with a DELETE intent.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Cancelling needs the bound service; there is no intent fallback, so without a
                // binding the action breaks out unhandled.
                case 13:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            String action = getEventAction();
            String label = getActivityTitleForAnalytics();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String action = getEventAction();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row: the item id is the row position and the group id is
     * the action code that onContextItemSelected switches on. Ringtone is offered only on devices
     * with telephony, and the track-info entry only when the item exists.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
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

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * A backgroundColor of -1 means no palette colour was found, so the controls bar keeps its own
     * background; the text colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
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
    protected boolean isToolbarEnabled()
    { return true; }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable()
    { return navigationHelper.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio293002_activity_title); }

    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    @Override
    public void onBackPressed()
    { super.onBackPressed(); }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private boolean retaining;

    /**
     * Keys written here are the ones onCreate reads back. The dialog's scroll offset is refreshed
     * only while the info dialog is showing; otherwise the last stored offset is saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Cancelling the info task and dropping the pending item keep a late task result from driving
     * dialogs of a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds both services and registers the three local receivers. The null checks on the
     * receivers keep them from being registered twice, and updatePlaybackUi draws the no-track
     * state until the audio service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type travel
        // in the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * After returning from the background, an expandable playlist is refreshed: status EXPANDED
     * triggers a new expansion, SAVED reloads the JSON with a 24 h maximum age, and any other
     * status leaves it as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio293002_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    { super.onResume(); }

    /**
     * The scroll position and current track are written on every pause, so refreshList can restore
     * them even if the process is killed later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retaining = false;
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services and unregisters every receiver. The cached title and seek bar
     * views are dropped so they are looked up afresh after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio293002_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Share is forced into the action bar, or removed when disabled. The refresh item exists only
     * for expandable playlists, and a spinner requested before the menu existed (progressPending)
     * is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    menuItem.setShowAsAction(flags);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle and repeat entries persist the chosen mode; share composes a text from the current
     * track; stop and refresh act on the service and the playlist manager. Unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Playlist.ShuffleMode shuffleMode;

        Playlist.RepeatMode repeatMode = null;
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the URI of a remote item. Without a prepared service it describes the
            // playlist's current item, and with no subject at all it falls back to "listening to"
            // plus the app name.
            case R.id.share:
            {
                String subject = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = getNowPlayingText(audioItem);
                }

                if (subject.length() == 0) {
                    String audioText = AppStrings.getName(this, appIndex);
                    subject = getString(R.string.listening_to, audioText);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // The scroll position is saved before expanding so the rebuilt list can return to the
            // same row.
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                String action = getEventAction();
                String label = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
            if (handled) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched. Dialog
     * 2's view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Closing the info dialog by OK or cancel clears showingTrackInfo, so a later
                    // recreation does not reopen it.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    { showingTrackInfo = false; }
                });

                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    { showingTrackInfo = false; }
                });

                dialog = trackInfoBuilder.create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with each optional section's heading, divider
     * and text hidden when its value is null or empty. Dialog 3 starts the fetch for
     * gettingTrackItem: live streams query stream metadata, assets are read through a file
     * descriptor, and other items are fetched by URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView dialogTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTitle != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        dialogTitle.setText(getString(R.string.track_has_no_title));
                    } else {
                        dialogTitle.setText(trackInfoTitle);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descrptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descrptionTextView != null) {
                        descrptionTextView.setText(trackInfoDescription);
                        descrptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog lays out; before layout
                        // the scroll view's content has no height and the offset would be clamped
                        // to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descrptionTextView != null) {
                        descrptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (gettingTrackItem != null) {
                final AudioItem trackItem = gettingTrackItem;

                if (trackItem.type.isLiveStream()) {
                    final StreamInfoTask.DownloadListener notifier;

                    // A stream whose URI equals lastHtml skips the network query and is shown with
                    // empty metadata.
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        notifier = new Audio293002StreamInfoListener(this, trackItem);

                        StreamInfoTask infoTask = new StreamInfoTask(notifier);
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;
                    // Receives the tags read by the info task. The state is cleared first, then
                    // the dialog swap is posted to the handler so it runs on the main thread.
                    TrackInfoNotifier notifier = new TrackInfoNotifier()
                    {
                        public final void onTrackInfo(final AudioItem info)
                        {
                            gettingTrackItem = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        // Tags read from the file take the place of the playlist entry's own ones
                                        AudioItem tagged = info != null ? info : trackItem;
                                        trackInfoTitle = tagged.title;
                                        trackInfoAlbum = tagged.album;
                                        trackInfoArtist = tagged.artist;
                                        trackInfoYear = tagged.year;
                                        trackInfoShoutcast = "";
                                        // The description is taken from the playlist entry even
                                        // when tags were read, because file tags do not supply it.
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are the playlist folder plus the item's URI; for example folder
                    // "Audio293002/playlist_775141_245788_293002" and URI "a.mp3" give
                    // "Audio293002/playlist_775141_245788_293002/a.mp3". An empty folder uses the
                    // URI alone.
                    if (trackItem.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(notifier);
                        trackInfoTask = infoTask;

                        try {
                            String filePath = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : "Audio293002/playlist_775141_245788_293002";
                            if (folder == null || "".equals(folder)) {
                                folder = filePath;
                            } else {
                                folder = folder + "/" + filePath;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then clears the fetch state and removes the
                            // progress dialog.
                            infoTask.execute(getAssets().openFd(folder));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    { removeDialog(3); }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(notifier);
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, for example after a recreation that lost it, an error
                // runnable is posted instead.
                handler.post(new Audio293002TrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences, so the menu
     * reflects settings made through the on-screen indicators too; an unrecognised repeat mode
     * leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode;

                shuffleMode = getShufflePref();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                item = subMenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        repeatId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        repeatId = R.id.repeat_mode_single;
                        break;
                    }
                }

                item = subMenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { super.onRestoreInstanceState(savedInstanceState); }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play hands the service this playlist and starts it at the playlist's current index. Prev and
     * next go through the service only when it holds this playlist; otherwise they move the local
     * selection and redraw the list. The shuffle indicator toggles its mode, and the repeat
     * indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    String action = getEventAction();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(advanceReason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShufflePref() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModePref();
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * True only when the bound service holds a playlist that isSameAs reports equal to the one
     * shown here.
     */
    private boolean isPlayingThisPlaylist()
    { return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()); }

    /**
     * Redraws the controls from the service. When the service plays this playlist, the seek bar's
     * maximum becomes the duration in ms and the times are formatted from the service, with -1
     * shown as "0:00". A one-second progress poll is scheduled while playing. Otherwise every
     * control is reset to the no-track state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when no title view is
                    // cached, nothing has been set, or the no_track placeholder is showing, so
                    // error text or stream titles set by broadcasts survive.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        currentTime = TimeFormat.format(duration);
                    } else {
                        duration = 0;
                        seekBar.setProgress(duration);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    String totalTime;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    // 1000 ms between progress polls; progressRunnable reschedules itself only
                    // while the service reports playing.
                    duration = 1000;
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, duration);
                    }
                } else {
                    int duration = 0;
                    seekBar.setProgress(duration);
                }

                // Only user drags seek, and only on this playlist; programmatic setProgress calls
                // arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                int progress = 0;
                seekBar.setProgress(progress);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. A request to show pause is downgraded to play unless the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        if (showPause) {
            if (!isPlayingThisPlaylist()) {
                showPause = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; if the menu has not been built,
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Derives activeColor from the given text colour, or from the toolbar theme when textColor is
     * -1, and inactiveColor from the theme's secondary text colour. Transport buttons and times
     * get the active tint; shuffle and repeat start with the inactive tint until their update
     * methods recolour them.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, apply
     * stored modes, merge it with the service's state and redraw; LOADED also saves it back and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSameAudioPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Decided against the playlist shown before the swap: the service follows the
                    // new playlist only if it has none or holds the same one.
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isSameAudioPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();
                Playlist loadedPlaylist = Audio293002_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShufflePref());
                    updateRepeatIcon(getRepeatModePref());

                    savePlaylistToFile();
                    if (isSameAudioPlaylist) {
                        // isSameAudioPlaylist can only be true when audioService was non-null, so
                        // this dereference needs no further check.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAudioPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isSameAudioPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShufflePref();
                Playlist loadedPlaylist = Audio293002_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShufflePref());
                    updateRepeatIcon(getRepeatModePref());

                    if (isSameAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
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

    /**
     * Updates the controls from AudioService broadcasts, and ignores all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before any position is known. Playing runs a full redraw, which also
                    // restarts the progress poll. Paused starts the blinking. Stopped resets
                    // progress and blanks the title unless the placeholder is shown.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track placeholder. A non-empty text
                // received while stopped blanks a shown title instead of replacing it.
                String status = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    status = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(status);
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * URI compared by isNewHtml; volatile because it may be read and written from more than one
     * thread, and it is persisted under "LastBad7Html".
     */
    volatile String lastHtml;
    private boolean isNewHtml(String html)
    { return html != null && !html.equals(lastHtml); }

    /**
     * statusText is stored even when the view cannot be found, so the text survives into
     * onSaveInstanceState and later redraws.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Polls the service for the playback position and reschedules itself every 1000 ms while it
     * reports playing; a Playing broadcast restarts it through updatePlaybackUi. A position of -1
     * is shown as "0:00", and the bar clamps the -1 to its minimum.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                }
            }
        }
    };

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Stops the blinker and forces the elapsed time visible, so stopping never leaves the text
     * hidden mid-blink; nothing happens if the time view has not been looked up yet.
     */
    private void resetBlink()
    {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before API 23 (Marshmallow) WRITE_SETTINGS is granted at install, so only later versions
     * need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. valueOf throws rather than
     * returning null for an unknown name, so the playlist or service fallback is reached only when
     * getPrefs yields null.
     */
    private Playlist.ShuffleMode getShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same pattern for the repeat mode stored under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Records the request and checks storage permission. With permission, menu codes 1, 2 and 3
     * map to ringtone types 1, 2 and 4 (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM) and the pending fields are cleared. Without it, a rationale dialog or a direct
     * request follows, with the menu code as request code so onRequestPermissionsResult knows the
     * type.
     */
    private void setAsSound(int type, int itemId)
    {
        pendingType = type;
        pendingTrackIndex = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio293002.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type)
            {
                case 1:
                {
                    sendRingtoneIntent(itemId, 1);
                    break;
                }

                case 2:
                {
                    int ringtoneType = 2;
                    sendRingtoneIntent(itemId, ringtoneType);
                    break;
                }

                case 3:
                {
                    int ringtoneType = 4;
                    sendRingtoneIntent(itemId, ringtoneType);
                    break;
                }
            }

            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant passed to
     * it.
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the menu codes from setAsSound. An empty grantResults array, which
     * the system delivers when the request is interrupted, counts as denied. The pending fields
     * are cleared on every outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean granted;
        int now;

        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
            {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    switch (requestCode)
                    {
                        case 1:
                            now = 1;
                            sendRingtoneIntent(pendingTrackIndex, now);
                            break;
                        case 2:
                            now = 2;
                            sendRingtoneIntent(pendingTrackIndex, now);
                            break;
                        default:
                            now = 4;
                            sendRingtoneIntent(pendingTrackIndex, now);
                    }
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code of the settings screen is
     * not used; canWrite is asked again, and on success setAsSound resumes the stored request,
     * which may still need storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then after confirmation opens the system page where the user can let
     * this package modify system settings.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.fenretro.sholawatupinipinoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showDialog(message, listener, cancelListener);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones, telephony; each failure shows a toast. On success SetRingtoneService receives
     * the item, the playlist folder and the ringtone type (1, 2 or 4).
     */
    private void sendRingtoneIntent(int itemId, int type)
    {
        AudioItem audioItem;
        int typeLabelId;
        String typeLabel;

        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        typeLabel = getTypeLabel(type);
                        int duration = Toast.LENGTH_LONG;
                        String string = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, string, duration).show();
                        return;
                    }

                    if (!hasPhone() && type == 1) {
                        typeLabelId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, typeLabelId, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    typeLabelId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, typeLabelId, Toast.LENGTH_LONG).show();
                }
            } else {
                typeLabelId = R.string.error_no_playlist;
                Toast.makeText(this, typeLabelId, Toast.LENGTH_LONG).show();
            }
        } else {
            typeLabel = getTypeLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Takes ringtone type codes (1, 2, 4), not menu codes; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case 1:
            {
                labelId = R.string.ringtone;
                break;
            }

            case 2:
            {
                labelId = R.string.notification_sound;
                break;
            }

            case 4:
            {
                labelId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(labelId);
    }

    /**
     * Stores the first fully visible row (-1 when none is, saved as 0), plus the playback state
     * and current index, in this activity's private preferences; refreshList reads listIndex back.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * saved row. Pending autoplay is handled only when the service is already bound; otherwise the
     * flags stay set for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio293002);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSame): a stopped service plays the
                // track, a paused one only if it was paused on a different playlist. autoPlayTrack
                // is cleared either way so the request is acted on at most once.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playlistLoadPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playlistLoadPending = false;
        }
    }

    /**
     * Selects the position in the playlist and, if the adapter has an item there and the service
     * is known, sends a PLAY intent for that index. trackTitleView is dropped so the title view is
     * looked up again; an unbound service is bound with the same intent, a bound one triggers an
     * immediate redraw.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(position);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * maxAge is in milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.action.LOAD", null, this, Audio293002_PlaylistManager.class);
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293002_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;

            switch (repeatMode)
            {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    color = activeColor;
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the icon and persists it
     * under REPEAT_MODE; the menu passes a null message, so no toast appears for menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffles the local playlist, then shuffles the service's playlist only when its order
     * differs from the local one or there is no local playlist. When both refer to the same
     * adopted instance, the first shuffle already reordered it, so it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist audioPlaylist;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if (playlist != null) {
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        shouldShuffle = true;
                    }
                } else {
                    shouldShuffle = true;
                }

                if (shouldShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Seeds the manager with a playlist built from the folder and stored modes, then sends the
     * resource array ids so the manager expands them, saving to the JSON file afterwards. The
     * reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio293002_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander;

        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio293002" + "/" + "playlist_775141_245788_293002";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShufflePref();
        playlistExpander.repeatMode = getRepeatModePref();
        playlistExpander.id = getClass().getName();

        Audio293002_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        int filesResId = R.array.Audio293002_track_files;
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", filesResId);

        int titlesResId = R.array.Audio293002_track_titles;
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", titlesResId);

        int descriptionsResId = R.array.Audio293002_track_descriptions;
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);

        int typesResId = R.array.Audio293002_track_types;
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293002_playlist.json");

        boolean savePlaylist = true;
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", savePlaylist);

        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever playlist its static slot holds, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent playlistIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio293002.PlaylistManager.action.SAVE", null, this, Audio293002_PlaylistManager.class);
        playlistIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio293002_playlist.json");
        Audio293002_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * Hands a newly loaded playlist to the service without losing its position. If the service
     * holds the same playlist in a different state, the current track is located in the loaded
     * copy: first by the service's index when the item there is the playing one, then by item,
     * then by URI. A service busy with a different playlist is left untouched.
     */
    private void mergePlaylist(Playlist loadedPlaylist)
    {
        Playlist audioPlaylist;

        if (audioService == null) {
            return;
        }

        if (loadedPlaylist == null) {
            return;
        }

        audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.beginSync();
            if (!audioPlaylist.matches(playlist)) {
                if (audioPlaylist.isSameAs(loadedPlaylist)) {
                    int index;
                    AudioItem trackItem;

                    index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = loadedPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                } else {
                    return;
                }
            }

            loadedPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * True when the cache service is bound, the name is non-empty, and a file exists at the path
     * the service maps that name to.
     */
    private boolean isCacheFilePresent(String path)
    { return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists(); }

    /**
     * Content of the track-info dialog and whether it is open; all are saved and restored so a
     * recreated activity can show the dialog again. gettingTrackItem is the item whose info fetch
     * is in progress.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem gettingTrackItem;

    /**
     * Shows info for a stream. With real metadata, the title gains the current song after two line
     * breaks, and the status section lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line. The empty sentinel, compared by identity, yields just the
     * item title. The work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);

                    String statusTemplate;
                    String trackInfoStatus = "";

                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        final String newline = System.getProperty("line.separator");
                        final String streamTitle;
                        streamTitle = metadata.getSongTitle();
                        trackInfoTitle = item.title;
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamTitle;
                        }

                        // A streamStatus of 0 reads as offline; any other value as online.
                        int id = metadata.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        statusTemplate = getString(id);

                        trackInfoStatus = statusTemplate + newline;
                        id = R.string.metadata_current_listeners;
                        statusTemplate = getString(id, metadata.currentListeners, metadata.uniqueListeners);

                        trackInfoStatus = trackInfoStatus + statusTemplate + newline;
                        id = R.string.metadata_peak_listeners;
                        statusTemplate = getString(id, metadata.peakListeners);

                        trackInfoStatus = trackInfoStatus + statusTemplate + newline;
                        id = R.string.metadata_max_listeners;
                        statusTemplate = getString(id, metadata.maxListeners);

                        trackInfoStatus = trackInfoStatus + statusTemplate + newline;
                        id = R.string.metadata_bitrate;
                        statusTemplate = getString(id, metadata.bitrate);

                        trackInfoStatus = trackInfoStatus + statusTemplate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = trackInfoStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Formats "listening to" text: a titled item with metadata becomes, for example, "Song (A, B)"
     * for artist A and album B, with remote items also getting their URI appended; an untitled
     * item uses its URI; a null item yields the template with empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }

                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                if (haveArtist || haveAlbum || haveYear) {
                    String trackInfo = title + " (";
                    if (haveArtist) {
                        trackInfo = trackInfo + artist;
                        if (haveAlbum) {
                            trackInfo = trackInfo + ", " + album;
                        }

                        if (haveYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackInfo = trackInfo + album;
                        if (haveYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (haveYear) {
                        trackInfo = trackInfo + year;
                    }

                    trackInfo = trackInfo + ")";
                    title = trackInfo;
                }

                msg = title;
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }

                    msg = msg + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null) {
                toast = Toast.makeText(this, "", duration);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the inactive tint; SHUFFLE keeps the current drawable
     * and tints it active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preferences file, unlike the per-activity file used by savePosition, so the shuffle
     * and repeat settings are shared with any code opening the same name.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = null;

        String key = "com.fenretro.sholawatupinipinoffline.AudioActivity";
        prefs = getSharedPreferences(key, 0);

        return prefs;
    }

    /**
     * Reconciles cache records with disk and playback off the main thread. A saved record whose
     * file is gone is unsaved; a DOWNLOADED one becomes saved or resets to NONE; QUEUED items
     * restart when online; a PLAYING or STREAMING mark moves to whichever item is actually
     * playing. Any change sets result, so the list is redrawn afterwards.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio293002 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist syncPlaylist = activity.playlist;
            boolean result = false;

            if (syncPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean networkReady = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isSameAudioPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isSameAudioPlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        // A placeholder compared with each entry in place of the playing item when
                        // the service holds another playlist.
                        audioItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean matches = AudioItem.areSame(playlistItem, audioItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (!(storageReady && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameAudioPlaylist || !matches)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            if (isSameAudioPlaylist && matches) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // When the service neither plays nor is paused, the playing
                                    // item's record is left as it is.
                                    continue;
                                }

                                activity.cacheService.setItemStatus(url, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback marks are not
                    // touched.
                    int size = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReady && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(result);
        }

        /**
         * Redraws the list only when the background pass changed a record and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refresh = (Boolean) result;
            if (!isCancelled()) {
                if (refresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
