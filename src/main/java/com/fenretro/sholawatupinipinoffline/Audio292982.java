/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound AudioService
 * for playback, and tracks download state through a bound AudioCacheService. The playlist is built
 * straight from resource arrays, or it comes through Audio292982_PlaylistManager, a service that
 * loads, expands and saves it and reports back with local broadcasts. onStart binds both services
 * and registers three receivers, and onStop undoes all of it, so service references and broadcasts
 * are live only between those calls. The playlist field is shared state that the service
 * connection, receivers, menus and the background cache sync all read or replace, and
 * syncServicePlaylist keeps the service's copy in step. Shuffle and repeat modes are stored in a
 * shared preferences file and pushed to both the local and the service playlists.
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
 * The activity is its own listener for button clicks, row clicks and row context menus, so every
 * control and every PlaylistAdapter row routes back into the methods below.
 */
public class Audio292982
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Created once by the static initializer and shared by every instance of this activity;
     * isParentReachable is the only shown caller.
     */
    static private AndromoActivity.NavigationHelper sharedHelper;
    /**
     * Seeds the ringtone, notification, alarm and share flags below, so all four start enabled
     * unless this value changes.
     */
    static private boolean defaultEnabled = true;

    static {
        sharedHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into the track info dialog (id
     * 2). showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. onContextItemSelected sets it before showDialog(3),
     * onPrepareDialog reads it to start a task, and showTrackInfo or a cancel clears it. It is
     * saved under "GettingTrackInfo", so a rotation during a fetch restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask pendingTask;
    /**
     * isDifferentHtml compares a live stream's uri against this value; when they are equal,
     * onPrepareDialog shows the dialog with empty metadata and starts no fetch. volatile makes a
     * write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs expanding through the playlist manager; decides
     * whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once a service and playlist are both present; each path
     * that honours it resets it to false.
     */
    private boolean startFromBeginning;
    private boolean retainingInstance;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * replays the spinner when it sees the flag.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so refreshItem stays null and the
     * progress calls do nothing.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private int toolbarColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and other code compares it
     * with the "no track" string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * A pending sound request across the settings and permission round trips: pendingRequestCode
     * holds the sound group (1 ringtone, 2 notification, 3 alarm) and pendingRequestType holds the
     * track index. -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Main tint for the play, pause, prev and next buttons and the time and title texts;
     * applyThemeColors replaces this start value.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from the toolbar theme.
     */
    private int iconColor = 0xdfffffff;
    /**
     * serviceBound follows the player connection, and serviceStarted stops onStart from binding a
     * second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled =  defaultEnabled;
    private boolean notificationEnabled =  defaultEnabled;
    private boolean alarmEnabled =  defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    /**
     * Makes the share action always visible in the toolbar; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    /**
     * The blink phase of the current-time view; titleBlinker flips it on each run.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the one
     * in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once, in
     * onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Player service connection. On connect it keeps the service reference, refreshes the
     * controls, and reconciles the service's playlist with this screen's playlist before acting on
     * any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef. The result is checked for null
            // before use below, and bindPlaybackControls checks it too.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            bindPlaybackControls();
            // A service already paused on this playlist gets its blinking time display back after
            // rebinding, because the blink state lives only in this activity.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startTitleBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist audio_service_playlist = audioService.getPlaylist();

                // An empty service takes this playlist, reset to start at position 0 without
                // autoplay.
                if ((audio_service_playlist == null) || (audio_service_playlist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance. Both then share the current index and playback state,
                    // and the adapter is switched to draw from that same object.
                    if (playlist.isSameAs(audio_service_playlist)) {
                        playlist = audio_service_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(audio_service_playlist);
                    }
                }
                // A specific autoplay track takes precedence over startFromBeginning, and both
                // requests are cleared so a later reconnect does not replay them. Unlike
                // refreshPlaylistAdapter, this path plays even when something is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            // The indicators are refreshed from the stored modes whether or not a playlist exists,
            // because the service may report different modes after binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. On connect it switches the service to audio_cache.dat, asks it to
     * merge and delete Audio292982_cache.dat, and only then starts CacheSyncTask so the sync sees
     * the result of both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio292982_cache.dat");
            // A new task runs on every connect. The activity field must be set before execute
            // because doInBackground reads it from the worker thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio292982.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is cleared here, but the audioCacheService reference stays until the
            // next connect.
            cacheSession = null;
        }
    };
    /**
     * Refreshes the seek bar and the current-time text from the service. It re-posts itself every
     * 1000 ms only while the service reports playing, so pausing or stopping ends the loop after
     * one more tick. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String time_string;
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time_string = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        time_string = "0:00";
                    }
                    setCurrentTimeText(time_string);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each run of the blink callback toggles the current-time view between visible and invisible.
     * stopTitleBlink makes it visible again, so the view never stays hidden after stopping.
     */
    private BlinkController titleBlinker = new BlinkController(
             new Runnable() {
                 @Override
                 public final void run() {
                     if (currentTimeView != null) {
                         currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                         titleVisible = !titleVisible;
                     }
                 }
            });

    /**
     * Builds the share text for one track and wraps it in the listening_to string. Example: title
     * "Song", album "A", artist "B", empty year gives "Song (A, B)", and a shareable URL appends a
     * space and the uri. With no title, the bare uri is used. A null item yields the format
     * applied to "".
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean have_album = ((album != null) && (album.length() > 0));
                boolean have_artist = ((artist != null) && (artist.length() > 0));
                boolean have_year = ((year != null) && (year.length() > 0));

                // The parenthesised part lists only the non-empty fields, in album, artist, year
                // order, joined by ", ". For example, artist "B" and year "1999" with no album
                // gives " (B, 1999)".
                if (have_album || have_artist || have_year) {
                    title += " (";
                    if (have_album) {
                        title += album;
                        if (have_artist)
                            title += ", " + artist;
                        if (have_year)
                            title += ", " + year;
                    } else if (have_artist) {
                        title += artist;
                        if (have_year)
                            title += ", " + year;
                    } else if (have_year)
                        title += year;
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Negative positions, such as a row clicked while being removed, are ignored; any other
     * position is passed on as a list index.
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
     * Builds a row's context menu. The group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info), and the item id carries the row position, which
     * onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices that report a phone radio, which matches the
            // refusal in setTrackAsSound.
            if (ringtoneEnabled && hasCellularRadio())
               menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
               menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
               menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
               menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Delivers the service and playlist manager broadcasts within the app. Receivers are
     * registered in onStart and unregistered in onStop.
     */
    private   LocalBroadcastManager localBroadcastManager;
    private   AudioServiceReceiver audioServiceReceiver;
    /**
     * Updates the controls from AudioService broadcasts, which LocalBroadcastManager delivers on
     * the main thread.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than this screen's are dropped, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;

                // Enum.valueOf throws if the extra is missing or names no PlaybackState, so the
                // service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(s)) {
                // Preparing clears the position to 0:00 and shows the pause button ahead of
                // playback, so the button does not flicker while buffering.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Playing rebinds the controls, which reads the now-known duration into the seek
                // bar's max and starts progressUpdater.
                case Playing:
                    bindPlaybackControls();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused keeps the position and blinks the time display until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                // Stopped may arrive after onStop cleared seekBar, so the view is looked up again
                // before the bar is reset to 0. A real track title is cleared, but a "no track"
                // message is kept.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }

                // Every state change redraws the rows, because rows show per-track playing or
                // paused marks.
                adapter = recycler.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra is read as position 0.
                    int position = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows "no track". While stopped, a real title is
                // replaced by "" so a stopped player shows no stale track name.
                String s = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");

                if ((s != null) && (s.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        s = "";
                } else
                    s = getString(R.string.no_track);
                setTrackTitle(s);
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * the field, keeps the user's current shuffle and repeat modes, and is pushed to the service
     * and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so isSameAs compares the
                // service's playlist with the old one. After the assignment the test would compare
                // against the new playlist.
                boolean adding = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                // The manager hands the playlist over through a static holder rather than the
                // intent; when it holds none, the broadcast changes nothing.
                Playlist new_playlist = Audio292982_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved right away, so the stored copy carries
                    // the modes applied above.
                    savePlaylist();
                    if (adding) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlaybackControls();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startTitleBlink();
                    }
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the screen builds and expands one from
                // the resource arrays.
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, with no save, because expandPlaylist already asks
                // the manager to save after expanding. Each outcome also stops the refresh spinner
                // started by expandPlaylist.
                boolean adding = (audioService != null) &&
                                 ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                Playlist new_playlist = Audio292982_PlaylistManager.getCurrentPlaylist();

                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (adding) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");

                if (s != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING stops the spinner; load and save errors leave the screen as
                    // it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands target_playlist to the service while keeping the service's notion of the current
     * track. It does nothing when the service or target is null, and it returns without handing
     * over when the service holds a different playlist that the field does not match.
     */
    private void syncServicePlaylist(Playlist target_playlist) {
        if ((audioService != null) && (target_playlist != null)) {
            Playlist audio_service_playlist = audioService.getPlaylist();

            if (audio_service_playlist != null) {
                Playlist.beginSync();
                // The comparison uses the field playlist, which every shown caller has just set to
                // target_playlist.
                if (!audio_service_playlist.matches(playlist)) {
                    if (!audio_service_playlist.isSameAs(target_playlist))
                        return;

                    // Example: the service plays "b" at index 1 of its old list, and the new list
                    // reads a, x, b. The old index 1 now holds x, so "b" is looked up again, first
                    // as the same item, then by uri, and index 2 becomes the target's current
                    // index. If it is not found, -1 fails isValidIndex and the index is left
                    // alone.
                    int index = audio_service_playlist.getCurrentIndex();

                    // Find the playing track in the new playlist when the old index no longer matches it
                    if ((index == -1) ||
                        !AudioItem.areSame(audio_service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();

                        if (playing != null) {
                            index = target_playlist.indexOf(playing);
                            if (index == -1)
                                index = target_playlist.indexOfUri(playing.uri);
                        } else
                            index = -1;
                    }
                    if (target_playlist.isValidIndex(index))
                        target_playlist.setCurrentIndex(index);
                }
                // The target takes the service's playback state so rows and buttons show the real
                // state after the swap.
                target_playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target_playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. max_age is in milliseconds; for
     * example, 86400000 equals 24 × 60 × 60 × 1000, one day, and 0 is the value onCreate passes
     * when track info is being restored.
     */
    private void startPlaylistLoad(long max_age) {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Audio292982_PlaylistManager.class);

        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                        "Audio292982_playlist.json");
        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        max_age);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the bound service and do nothing
     * while it is unbound. Prev and next drive the service only when it plays this playlist;
     * otherwise they move the local cursor.
     */
    @Override
    public void onClick(View view) {
        int id = (view != null) ? view.getId() : View.NO_ID;

        if (view == null)
            return;

        // Play hands the service this playlist and the local current index (0 with no playlist),
        // so the track the user moved to while idle is the one that starts.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    // Not playing this playlist, so only the highlighted track moves; a redraw
                    // shows the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between two modes; anything other than SEQUENTIAL counts as on,
            // so the next press turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
            // each new mode.
            switch (mode) {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    /**
     * The group id picks the action and the item id is the track index. Example: choosing Alarm on
     * row 5 gives group 3 and id 5. With settings writable this calls requestSoundPermission(3,
     * 5), which ends in setTrackAsSound(5, TYPE_ALARM) once storage access is granted. Without
     * write access, the settings screen is requested first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        int index = item.getItemId();
        Intent intent = null;

        // Items with id -1 carry no track index and go straight to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (group) {
        case 1: // Ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                return true;
            }
            // A disabled action breaks out of the switch and returns true from the end of the
            // method, so the selection is still consumed.
            break;
        case 2: // Notification
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                return true;
            }
            break;
        case 3: // Alarm
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSoundPermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                return true;
            }
            break;
        case 4: // Share
            if (shareEnabled) {
                // The share text comes from buildTrackLabel, with the app name as the fallback for
                // an empty label; the chooser starts only when an intent was built.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        String message = buildTrackLabel(track);

                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppStrings.getName(this, streamId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this,
                                       R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case 6: // Track info
            // Records the track and opens the progress dialog (3). onPrepareDialog then starts the
            // matching info task, and showTrackInfo later swaps the progress dialog for the info
            // dialog.
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        // Groups 14 and 15 both play the chosen row.
        case 14:
        case 15: // Play
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        // Download and play. The play request is wrapped in a PendingIntent that the cache service
        // fires once the download is ready. It carries the track index, playlist id, manager
        // prefix, optional title and a second PendingIntent that reloads the saved playlist.
        case 11: // Download and play
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                // Live streams and tracks that are not cacheable are skipped silently, but the
                // item still counts as handled.
                if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                    // The audio service is started in PLAY mode once the download is ready.
                    int request_code = IdGenerator.next();
                    Playlist track_playlist = playlist;
                    String name = track.title;

                    intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this, AudioService.class);

                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                    if (track_playlist != null)
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID", track_playlist.id);
                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio292982_PlaylistManager.getPreferencesPrefix());
                    if ((name != null) && !name.isEmpty())
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", name);

                    Intent load_intent = Audio292982_PlaylistManager.createLoadIntent(this, "Audio292982_playlist.json");

                    intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));

                    PendingIntent pending_intent = PendingIntent.getService(this, request_code, intent, 0);

                    if (pending_intent != null) {
                        // Through a bound cache service the call is direct; otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                        // PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri,
                                                       false,
                                                       true,
                                                       pending_intent);
                        } else {
                            Intent download_intent = new Intent(
                                                         "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);

                            download_intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", track.uri);
                            download_intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
                            download_intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT",
                                                     pending_intent);
                            startService(download_intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it the request is dropped.
        case 13: // Cancel download
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem track = playlist.getItem(index);

                if (track != null)
                    audioCacheService.cancelDownload(track.uri);
            }
            return true;
        // Deleting works bound or unbound, through a direct call or a DELETE intent with the
        // track's uri.
        case 19: // Delete download
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if (track != null) {
                    if (audioCacheService != null)
                        audioCacheService.deleteItem(track.uri);
                    else {
                        intent = new Intent(
                                     "com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE",
                                     null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            return true;
        // Plain download with no autoplay, under the same cacheable and non-live rule as download
        // and play.
        case 12: // Download
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);

                if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.downloadItem(track.uri);
                    else {
                        intent = new Intent(
                                     "com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD",
                                     null,
                                     getApplicationContext(),
                                     AudioCacheService.class);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", track.uri);
                        intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
        // Rewind. For the service's current track it seeks to 0 and clears the cached progress.
        // For any other row it only clears the cached progress, which needs the cache service.
        // Rows are redrawn only when something changed.
        case 18: // Rewind
            if ((audioService != null) && (playlist != null)) {
                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;
        // Pause and stop act only on the row that is the service's current track in this same
        // playlist; on any other row the selection is consumed and nothing happens.
        case 16: { // Pause
                boolean pausing = ((audioService != null) &&
                                       (playlist != null) &&
                                       playlist.isSameAs(audioService.getPlaylist()) &&
                                       playlist.isCurrentIndex(index));

                if (pausing) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        case 17: { // Stop
                boolean stopping = ((audioService != null) &&
                                        (playlist != null) &&
                                        playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index));

                if (stopping) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        // Reached only by the disabled ringtone, notification, alarm and share branches, and by a
        // share that built no intent.
        return true;
    }

    /**
     * A fixed file name, so the shuffle and repeat modes are shared by every activity that opens
     * this name. getPreferences, used elsewhere, is private to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity",
                                      MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, so refreshPlaylistAdapter can scroll
     * back to it. Also records the playlist's state name and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values exist before the activity goes
                    // further into pause or refresh.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored shuffle mode and defaults to SEQUENTIAL when nothing is stored; the
     * fallbacks to the playlist or service apply only when the mode comes back null. valueOf
     * throws if the stored string names no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode =
             (prefs != null) ?
             Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup for the repeat mode under REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode =
             (prefs != null) ?
             Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives into
     * onSaveInstanceState. The view lookup is cached, and playTrack and onStop reset the cache to
     * force a fresh lookup.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
             trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Lazily finds and caches the time views; a layout without them turns these calls into no-ops.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
             currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
             totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * True only with a bound service and a local playlist that isSameAs the service's playlist.
     * Nearly every control and broadcast checks it before touching the service.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist, so another screen's playback leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show_pause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps RingtoneManager constants to labels for error toasts: TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int sound_type) {
        int type;

        switch (sound_type) {
        case 1:
            type = R.string.ringtone;
            break;
        case 2:
            type = R.string.notification_sound;
            break;
        case 4:
            type = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + sound_type);
        }

        return getString(type);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older devices always report true and
     * skip the settings detour.
     */
    private boolean canWriteSettings() {
        boolean can_write_settings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            can_write_settings = Settings.System.canWrite(this);
        }

        return can_write_settings;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or a
     * tap outside goes to cancel_listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel_listener)
            .create()
            .show();
    }

    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queueing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the sound group and track index, then asks the user to grant write-settings access.
     * OK opens the system screen for this package with request code 50, which onActivityResult
     * handles. Cancel, back or a dismissal forgets the request.
     */
    private void requestWriteSettingsPermission(int request_code, int type) {
        pendingRequestCode = request_code;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent intent) {
        if (request_code == 50) {
            if (canWriteSettings()) {
                // With the settings permission granted, continue with the storage permission request.
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(request_code, result_code, intent);
    }

    /**
     * Second step of a sound request. Without storage permission it may show a rationale dialog,
     * then asks using the sound group as the request code, so onRequestPermissionsResult can map
     * the answer back. With permission already granted, the track is set at once and the pending
     * request is cleared.
     */
    private void requestSoundPermission(int request_code, int type) {
        pendingRequestCode = request_code;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio292982.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request_code);
            }
        } else {
            // Groups map to RingtoneManager types: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and
            // 3 is TYPE_ALARM. Here type is the track index.
            switch (request_code) {
            case 1:
                setTrackAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Finishes a sound request after the system permission dialog. Codes 1 to 3 set the stored
     * track (pendingRequestType) as the matching sound when the first result is granted. Any other
     * code goes to the base class. The pending request is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int request_code,
                                           String[] permissions,
                                           int[] grant_results) {
        switch (request_code) {
        case 1:
            if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if ((grant_results.length > 0) && (grant_results[0] == PackageManager.PERMISSION_GRANTED))
                setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(request_code, permissions, grant_results);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Checks in order that external storage is mounted, that the index names a track, that it is
     * not a live stream, and that a ringtone has a phone radio, with a toast for each refusal. It
     * then passes the track, playlist folder and sound type to SetRingtoneService.
     */
    private void setTrackAsSound(int index, int sound_type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(sound_type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(sound_type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                boolean have_cellular = hasCellularRadio();

                if (!have_cellular) {
                    if (sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", sound_type);

                startService(intent);
            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The title line of the music controls, as bindPlaybackControls sets it: the service's track
     * when it holds this playlist, "no track" when it does not.
     */
    void updateTrackTitle() {
        // When the service holds this playlist but is not yet prepared, the title is left as it
        // is.
        if (!isPlayingThisPlaylist())
            setTrackTitle(getString(R.string.no_track));
        else if (audioService.isPrepared())
            setTrackTitle(audioService.getNowPlayingText());
    }

    /** Pauses playback, as the pause button does. */
    void pauseAudio() {
        // Without a bound service this does nothing.
        if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
        }
    }

    /**
     * Drops the track info dialog (2) built for an earlier track, so that showDialog(2) builds it
     * again from the trackInfo fields; the new one opens at the top.
     */
    void createTrackInfoDialog() {
        removeDialog(2);
        trackInfoScrollY = 0;
    }

    /**
     * Called with the fetched metadata. It clears the pending fetch, then on the UI thread through
     * handler replaces the progress dialog (3) with the info dialog (2), filled from the item and
     * any stream metadata.
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata shoutcast) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    trackInfoTitle = item.title;

                    String shoutcast_string;

                    // Empty or absent stream metadata leaves the title alone and hides the
                    // metadata section, because onPrepareDialog hides empty sections.
                    if ((shoutcast != null) && (shoutcast != ShoutcastMetadata.empty())) {
                        String newline = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line, giving "Station",
                        // an empty line, then "Song".
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcast.getSongTitle();
                        }

                        String separator = newline;

                        // The stream summary is five lines joined by the line separator: online or
                        // offline (any non-zero streamStatus counts as online), current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcast_string = getString(
                            shoutcast.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners,
                                      shoutcast.currentListeners, shoutcast.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners,
                                      shoutcast.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners,
                                      shoutcast.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate,
                                      shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast_string = "";
                    }
                    trackInfoShoutcast = shoutcast_string;
                    // Artist, album and year are always blanked here, so those sections of the
                    // dialog stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null link that differs from lastBadHtml; a null lastBadHtml therefore matches
     * no link.
     */
    private boolean isDifferentHtml(String link) {
        return (link != null) && !link.equals(lastBadHtml);
    }

    /**
     * True only with the cache service bound, a non-empty name, and a file at the service's path
     * for that name.
     */
    private boolean isCachedFilePresent(String file_name) {
        return (audioCacheService != null) && (file_name != null) && (file_name.length() > 0) &&
               new File(audioCacheService.getFilePath(file_name)).exists();
    }

    /**
     * Builds the screen: inflates and wires the controls, restores saved state, reads the autoplay
     * request, and picks how the playlist arrives. It either waits for a running manager job, asks
     * the manager to load, or builds the playlist directly from resources. Services are not bound
     * yet; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio292982_activity_title);

        // The controls live in a ViewStub filled with music_controls; if inflation returns
        // nothing, the stub is hidden.
        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);

        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            music_controls.setInflatedId(View.NO_ID);
            View controls_view = music_controls.inflate();

            if (controls_view == null)
                music_controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recycler and its layout manager must exist before any playlist arrives, because
        // refreshPlaylistAdapter and the receivers use them unchecked or through the adapter.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // streamId is -1 until set, so the app-level source id fills it once; the share fallbacks
        // pass it to AppStrings.getName.
        if (streamId == -1)
            streamId = AppStrings.getSourceId(this);

        boolean restoring_track_info = false;

        // Restores the fields saved by onSaveInstanceState; the keys must match there exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            restoring_track_info = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoring_track_info;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which counts as restoring track info
            // and forces the fresh playlist load below.
            if (pendingItem != null)
                restoring_track_info = true;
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent start_intent = getIntent();

        if (start_intent != null) {
            autoPlayTrack = start_intent.getIntExtra("AutoPlayTrack", -1);
            start_intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // A manager job already running will broadcast its result, so no new load starts. On a
        // fresh start the expandable flag is computed here; after recreation the saved value
        // stands. The spinner starts only when an expansion is running.
        if (Audio292982_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio292982_track_types,
                                                R.array.Audio292982_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio292982_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio292982_track_types,
                                            R.array.Audio292982_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is being restored, reload at once; otherwise a day-old playlist is accepted.
                if (showingTrackInfo || restoring_track_info)
                    startPlaylistLoad(0L);
                else
                    startPlaylistLoad(86400000L);
            } else {
                // A playlist that needs no expanding is built at once from the four resource
                // arrays. Its id is this class's name, which keeps it apart from other screens'
                // playlists.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Audio292982/playlist_775141_245788_292982";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                                        R.array.Audio292982_track_files,
                                                        R.array.Audio292982_track_titles,
                                                        R.array.Audio292982_track_descriptions,
                                                        R.array.Audio292982_track_types);

                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                // No service is bound this early, so this only installs the adapter and restores
                // the scroll; any autoplay request waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();
        // -1 tells applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Each pause saves the scroll and playback state, so leaving the screen and coming back
     * returns to the same rows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets accentColor from the swatch, or from the toolbar theme's text color when given -1, and
     * derives iconColor as the theme's secondary text color. It then tints the controls: the
     * accent goes on play, pause, prev, next and the texts, and iconColor goes on the two
     * indicators.
     */
    private void applyThemeColors(int toolbarSwatchColor) {
        if (toolbarSwatchColor == -1) {
            int theme_resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme_resource != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme_resource));
            }
        } else
            accentColor = toolbarSwatchColor;

        // iconColor starts equal to the accent, so it still has a value when the theme lookup
        // below finds no resource.
        iconColor = accentColor;

        int theme_resource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme_resource != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme_resource), accentColor);
        }

        ImageView play_btn = (ImageView) findViewById(R.id.play);
        if (play_btn != null)
            play_btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause_btn = (ImageView) findViewById(R.id.pause);
        if (pause_btn != null)
            pause_btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null)
            track_title.setTextColor(accentColor);
        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(accentColor);
        ImageView prev_btn = (ImageView) findViewById(R.id.prev);
        if (prev_btn != null)
            prev_btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView next_btn = (ImageView) findViewById(R.id.next);
        if (next_btn != null)
            next_btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView indicator_shuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null)
            indicator_shuffle.setColorFilter(iconColor,
                                             PorterDuff.Mode.SRC_IN);
        ImageView indicator_repeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
            indicator_repeat.setColorFilter(iconColor,
                                            PorterDuff.Mode.SRC_IN);
        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(accentColor);
    }

    /**
     * Installs the adapter on first use, or points the existing one at the current playlist, then
     * scrolls to the saved row. Once a service is bound, it acts on a pending autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio292982));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if ((playlist != null) && (audioService != null)) {
            // Autoplay only starts when it will not interrupt: the service is stopped, or paused
            // on another playlist. Example: the service plays track 2 of this list and the intent
            // asks for track 4, so nothing starts, but the request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same_playlist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean same_playlist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same_playlist)) {
                    playTrack(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * Asks the playlist manager to expand the resource playlist and save the result. First it
     * stores a playlist shell with this screen's folder, modes and id as the manager's current
     * playlist, then it passes the four resource array ids. The spinner runs until an EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent service_intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.action.EXPAND",
                                           null,
                                           getApplicationContext(),
                                           Audio292982_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio292982/playlist_775141_245788_292982";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio292982_PlaylistManager.setCurrentPlaylist(expander.build());
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Audio292982_track_files);
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Audio292982_track_titles);
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio292982_track_descriptions);
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio292982_track_types);
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                                "Audio292982_playlist.json");
        service_intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service_intent);
        startRefreshProgress();
    }

    /**
     * Makes listIndex current and, with a bound service, sends it this playlist and a PLAY request
     * for that index. An index the adapter cannot resolve plays nothing. The view cache for the
     * title is reset so the next update looks it up again.
     */
    private void playTrack(int listIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(listIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(listIndex);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());

                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", listIndex);
                startService(intent);
                trackTitleView = null;
                // Not bound yet (for example right after onStop), so the same intent is used to
                // bind. Once bound, the controls are refreshed right away.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    bindPlaybackControls();
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the service reference, so late callbacks find no
     * live task or service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent screen counts as reachable through the shared helper, with "material" passed as
     * its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Inflates the options menu. The share item is forced into the toolbar or removed, and the
     * refresh item exists only when needRefresh is set. A spinner requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio292982_activity_title);
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stopping needs currentTimeView; when it is null the blinker is left running.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Items this method handles report true. Shuffle items and repeat items without a playlist do
     * not, so they also go to the base class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean claim_handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            claim_handled = true;
            break;
        // Refresh saves the scroll position first, then asks the manager to rebuild the playlist
        // from resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            claim_handled = true;
            break;
        // Share text comes from the prepared service's now-playing text plus any shareable uri,
        // else from the local current track, else the app name.
        case R.id.share: {
                String message = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String item_title = audioService.getNowPlayingText();

                    if ((item_title != null) && (item_title.length() > 0) &&
                        !item_title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, item_title);
                    AudioItem item_playing = audioService.getCurrentItem();
                    if ((item_playing != null) && item_playing.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item_playing.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppStrings.getName(this, streamId));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            claim_handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            claim_handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                claim_handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                claim_handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                claim_handled = true;
            }
            break;
        }

        if (!claim_handled && super.onOptionsItemSelected(item))
            return true;
        return claim_handled;
    }

    /**
     * Sets the mode on both playlists and stores it. The local list is shuffled when turning
     * shuffle on. The service's list is shuffled only when its order differs from the local one,
     * so an adopted shared instance, already shuffled above, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audio_service_playlist = null;

        if (audioService != null)
            audio_service_playlist = audioService.getPlaylist();
        if (audio_service_playlist != null) {
            audio_service_playlist.shuffleMode = shuffle_mode;
            boolean reshuffle = true;

            if ((shuffle_mode == Playlist.ShuffleMode.SHUFFLE)) {
                if (playlist != null) {
                    reshuffle = !audio_service_playlist.hasSameOrder(playlist);
                }
                if (reshuffle)
                    audio_service_playlist.shuffle();
            }
        }
        // The indicator and stored preference change even with no playlist or service, so the next
        // playlist built picks the mode up.
        updateShuffleIndicator(shuffle_mode);
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shuffle on draws the icon in accentColor and off in iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeat_mode);
        if (playlist != null)
            playlist.repeatMode = repeat_mode;
        updateRepeatIndicator(repeat_mode);
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in accent. ALL_TRACKS uses the plain icon in
     * accent; its earlier colorPrimary filter is replaced by the final setColorFilter. OFF uses
     * the plain icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;

            switch (mode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(
                    Audio292982.this,
                    R.attr.colorPrimary));
                color = accentColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED expands again, and SAVED reloads with a one-day age limit. Any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio292982_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is read from the live dialog only
     * while it shows; otherwise the last stored trackInfoScrollY is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private View trackInfoView;

    /**
     * Builds the track info dialog (2) and the progress dialog (3). OK, back and a tap outside all
     * clear showingTrackInfo, so a later recreation does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
        case 2: // Track info
            trackInfoView = LayoutInflater.from(this).inflate(
                                               R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this)
                          .setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
                          .setPositiveButton(
                              android.R.string.ok,
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog,
                                                      int which) {
                                      showingTrackInfo = false;
                                  }
                              })
                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          });
            break;
        case 3: // Progress
            ProgressDialog progress_dialog = new ProgressDialog(this);

            progress_dialog.setMessage(getString(R.string.getting_track_info));
            progress_dialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
            // showDialog(3) builds a fresh one. Without a running task the cancel changes nothing
            // here.
            progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progress_dialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        if (builder != null)
            dialog = builder.create();

        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills the views from the trackInfo fields, hiding each
     * heading, line and text trio whose value is empty. For 3 it starts the fetch that ends in
     * showTrackInfo, so each showing of the progress dialog starts one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title_text != null)
                    title_text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artist_heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }
                View album_heading = (View) trackInfoView.findViewById(R.id.album_heading);
                View album_line = (View) trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_text != null)
                        album_text.setVisibility(View.GONE);
                }
                View year_heading = (View) trackInfoView.findViewById(R.id.year_heading);
                View year_line = (View) trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_text != null)
                        year_text.setVisibility(View.GONE);
                }
                View shoutcast_heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }
                View description_heading =
                    (View) trackInfoView.findViewById(R.id.description_heading);
                View description_line =
                    (View) trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable because the ScrollView has
                        // no measured content until after layout; scrolling earlier would be
                        // clamped.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_text != null)
                        description_text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream status unless their uri matches lastBadHtml; then the
            // dialog opens with empty metadata and no fetch. Other tracks read tags from a bundled
            // asset or from their remote uri.
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (isDifferentHtml(pendingItem.uri)) {
                        AudioItem pending_item = pendingItem;

                        pendingItem = pending_item;

                        TrackLoadCallback callback =
                            new TrackLoadCallback(Audio292982.this, pending_item);
                        StreamInfoTask task = new StreamInfoTask(callback);

                        pendingTask = task;
                        task.execute(new String[] { pending_item.uri });
                    } else {
                        showTrackInfo(pendingItem, ShoutcastMetadata.empty());
                    }
                } else {
                    AudioItem pending_item = pendingItem;

                    pendingItem = pending_item;

                    TrackInfoCallback callback = new TrackInfoCallback(Audio292982.this, pending_item);

                    // Assets are opened at folder/uri, falling back to the default folder when
                    // there is no playlist and to the bare uri when the folder is empty. For
                    // example, folder "F" and uri "t.mp3" give "F/t.mp3".
                    if (pending_item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        pendingTask = task;
                        try {
                            String link = pending_item.uri;
                            String folder = (playlist != null) ? playlist.folder : "Audio292982/playlist_775141_245788_292982";
                            String[] params = {
                                (folder != null) && !"".equals(folder) ?
                                    folder + "/" + link :
                                    link
                            };

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(params[0]) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(Audio292982.this, pending_item));
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);

                        pendingTask = task;
                        task.execute(new String[] { pending_item.uri });
                    }
                }
            } else {
                // No pending item, for example after a cancel, posts the error handler instead of
                // starting a task.
                if (handler != null)
                    handler.post(new TrackInfoErrorHandler(Audio292982.this));
            }
        }
    }

    /**
     * Source id passed to AppStrings.getName for share text; -1 until onCreate fills it.
     */
    int streamId = -1;

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters all three receivers,
     * and forgets cached views. The spinner stops, and a later expansion broadcast cannot reach
     * this activity until onStart registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio292982_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting serviceStarted lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color still goes to applyThemeColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background_color, int text_color) {
        if (background_color != -1) {
            toolbarColor = background_color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(text_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);

        if (shuffle_item != null) {
            SubMenu shuffle = shuffle_item.getSubMenu();

            if (shuffle != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int item_id = mode ==
                              Playlist.ShuffleMode.SEQUENTIAL ?
                                  R.id.shuffle_mode_off :
                                  R.id.shuffle_mode_on;
                MenuItem item = shuffle.findItem(item_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);

        if (repeat_item != null) {
            SubMenu repeat = repeat_item.getSubMenu();

            if (repeat != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int item_id = R.id.repeat_mode_off;

                switch (repeat_mode) {
                case ALL_TRACKS:
                    item_id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    item_id = R.id.repeat_mode_single;
                    break;
                }
                MenuItem item = repeat.findItem(item_id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the playlist to the manager through its static holder before sending SAVE, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio292982_PlaylistManager.class);

        intent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME",
                        "Audio292982_playlist.json");
        Audio292982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. When the service does not
     * play this playlist, or none is bound, it resets them to an idle "no track" state instead. It
     * runs on start, on connect, on Playing, and after playlist changes.
     */
    private void bindPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Before the service is prepared the duration is unknown, so only the progress is
                // reset and the max is left as it was.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when it is empty or shows "no track", so an
                    // error message set by a broadcast stays visible.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String time_string;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time_string = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time_string = "0:00";
                    }

                    setCurrentTimeText(time_string);
                    position = audioService.getDuration();
                    time_string = position != -1
                                      ? TimeFormat.format(position)
                                      : "0:00";
                    setTotalTimeText(time_string);
                    // Starts the once-a-second progress loop only while playing; posting again on
                    // each bind can run more than one loop at a time.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // Only user drags seek, and only within this playlist; programmatic setProgress
                // calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                final boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists it sets
     * progressPending so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Always clears the pending flag, so a stop before the menu exists cancels a spinner that
     * would otherwise start later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Brings cache entries in line with the files on disk and the player. Saved entries stay saved
     * only with storage available and the file present; a stray PLAYING or STREAMING mark becomes STOPPED.
     * Returns true when any row changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. The fields are read through this reference on the worker
         * thread.
         */
        Audio292982 activity;

        /**
         * Runs on a worker thread. Rows are checked one by one and the loop stops early on cancel.
         * Without a bound player only the saved and downloaded marks are reconciled; with one,
         * play states are reconciled too.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean downloaded_tracks_found = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The flag holds NetworkState.isStorageAvailable(); despite its name, the
                // saved-file checks below depend on it.
                boolean using_wifi = NetworkState.isStorageAvailable();
                boolean resume_downloads = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playing_this_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing. is_current is
                    // always paired with playing_this_playlist below, so it only matters for this
                    // playlist.
                    AudioItem playing_item =
                        playing_this_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean is_current = AudioItem.areSame(item, playing_item);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(url);

                                // Example: an entry marked saved whose file was deleted loses the
                                // mark and counts as a change. A DOWNLOADED entry becomes saved
                                // when its file is present and NONE otherwise, and both outcomes
                                // count as a change.
                                if (cache_item.saved) {
                                    // A saved entry loses its saved flag when storage is unavailable or when
                                    // its file is gone.
                                    if (!(using_wifi && activity.isCachedFilePresent(cache_item.fileName))) {
                                        activity.audioCacheService.setItemSaved(
                                                          url,
                                                          false);
                                        downloaded_tracks_found = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (using_wifi && activity.isCachedFilePresent(cache_item.fileName)) {
                                        activity.audioCacheService.setItemSaved(
                                                          url,
                                                          true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                          url,
                                                          CacheItem.CacheState.NONE);
                                    }
                                    downloaded_tracks_found = true;
                                }

                                CacheItem.CacheState state = cache_item.state;

                                // Queued downloads resume only when online, and only for cacheable
                                // tracks that are not live streams.
                                if (resume_downloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadItem(item.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                           (!playing_this_playlist || !is_current)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current track is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(
                                                      url,
                                                      CacheItem.CacheState.STOPPED);
                                    downloaded_tracks_found = true;
                                }
                            }
                            // The track being played shows as streaming, playing or paused.
                            if (playing_this_playlist && is_current) {
                                // A stopped current track keeps whatever state the cache has.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(
                                                      url,
                                                      activity.audioService.isStreaming() ?
                                                          CacheItem.CacheState.STREAMING :
                                                          CacheItem.CacheState.PLAYING);
                                    downloaded_tracks_found = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                                      url,
                                                      CacheItem.CacheState.PAUSED);
                                    downloaded_tracks_found = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player bound: every PLAYING, STREAMING or QUEUED mark is left as stored.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cache_item = activity.audioCacheService.getCacheItem(url);

                                if (cache_item.saved) {
                                    if (!(using_wifi && activity.isCachedFilePresent(cache_item.fileName))) {
                                        activity.audioCacheService.setItemSaved(
                                                          url,
                                                          false);
                                        downloaded_tracks_found = true;
                                    }
                                } else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (using_wifi && activity.isCachedFilePresent(cache_item.fileName)) {
                                        activity.audioCacheService.setItemSaved(
                                                          url,
                                                          true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                          url,
                                                          CacheItem.CacheState.NONE);
                                    }
                                    downloaded_tracks_found = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean result means that some row changed and the list needs a redraw.
            return new java.lang.Boolean(downloaded_tracks_found);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only when rows changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean downloaded_tracks_found = (java.lang.Boolean) result;

            if (!isCancelled() && downloaded_tracks_found) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Both are set in onCreate before any other use; the receivers and playTrack read the adapter
     * through recycler without a null check.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Live only between the cache connection's onServiceConnected and onStop; every use checks for
     * null, with most falling back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set in onServiceConnected and cleared in onDestroy; the reference itself outlives unbinding
     * in onStop.
     */
    private AudioService audioService;
    /**
     * The refresh menu item; null while the menu is missing or built without a refresh entry.
     */
    private MenuItem refreshItem;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Binds the player service once per start and the cache service on every start, registers the
     * three local receivers, and refreshes the controls. The controls come up idle until
     * onServiceConnected, because the bind completes asynchronously.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // The START action carries player type 0, the same value the play paths send.
            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);

            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        // The filters must list every action the receivers compare, or those broadcasts never
        // arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");

            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenretro.sholawatupinipinoffline.Audio292982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        bindPlaybackControls();
    }

    /**
     * Vertical scroll of the info dialog. It is saved with the instance state, reset to 0 for each
     * new dialog, and applied by the post in onPrepareDialog.
     */
    int trackInfoScrollY;
}
