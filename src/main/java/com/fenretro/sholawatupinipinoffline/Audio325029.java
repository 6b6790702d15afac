/*
 * Shows one fixed playlist of audio tracks with a play bar, and drives playback through
 * AudioService rather than playing audio itself. onStart binds AudioService and AudioCacheService
 * and registers local receivers; onStop saves an expandable playlist, unbinds and unregisters
 * them, so the receivers and bindings are held only between the two. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio325029_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. Shuffle and repeat modes persist in shared preferences, and the row context menu starts
 * track info lookups, sound assignment after permission prompts, sharing and cache actions.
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
 * Implements the click listener and both playlist adapter callbacks, so play bar buttons, row taps
 * and row context menus all come back to this activity; refreshList passes this instance three
 * times when it builds the PlaylistAdapter.
 */
public class Audio325029 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialized = true;
    
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Last toolbar background colour reported by onToolbarSwatchReady, also painted behind the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under StatusText, and compared with the no_track string to decide whether a stop or a
     * reconnect may overwrite the title.
     */
    private String statusText;
    
    /**
     * -1 until onCreate asks AppStrings for it; the id selects the app name used in share text
     * when no track text is available.
     */
    int sourceId = -1;
    
    /**
     * The activity's view of the track list. On connect it can be swapped for the service's own
     * instance when both are the same list by isSameAs, after which both sides share indices and
     * modes; playlist manager broadcasts replace it with the manager's result.
     */
    private Playlist playlist;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a settings
     * screen or permission prompt is open, because the result callbacks carry no track index. -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints used for the play bar until applyThemeColors replaces them: activeColor for controls
     * and switched-on indicators, inactiveColor for switched-off shuffle and repeat indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set when the AudioService connection arrives; serviceStarting marks a bind
     * already requested, so onStart does not bind twice while the connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    
    /**
     * Service instances taken from ServiceBinder.serviceRef on connect; every use checks for null
     * because calls can arrive before the connection or after onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Feature switches, all on here; they decide which context menu entries onCreateTrackMenu adds
     * and whether the toolbar share action stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Non-null only while registered with broadcastManager, between onStart and onStop; the null
     * test in onStart keeps each receiver registered once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped by the blinker runnable each time it runs, deciding whether the current time label
     * is shown or hidden next.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Progress loop: each run copies the service position into the seek bar and time label, then
     * schedules itself again one second later on the seek bar, but only while audio is playing.
     * Pausing, stopping, or onStop setting seekBar to null ends the loop; updateControls restarts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no usable position, so the label shows 0:00
                    // instead of a formatted negative time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }
                    // Keep refreshing the current time while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;
    
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. It waits until both the
     * service and the playlist exist, then the connection callback or refreshList plays it once
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu runs; startProgressWhenReady remembers a
     * request to show refresh progress made before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private CacheLoader cacheRequest;
    /**
     * cacheConnected tracks the AudioCacheService binding so onStop unbinds only when bound;
     * cacheTask is the running sync, cancelled in onStop.
     */
    private boolean cacheConnected;
    private Audio325029.CacheSyncTask cacheTask;
    
    /**
     * True while the track info dialog is open; saved so the dialog contents and scroll offset can
     * be put back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from Audio325029_PlaylistManager instead of being built in place;
     * it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service and playlist are both present, unless
     * autoPlayTrack names a track.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    
    /**
     * Root view of the track info dialog, inflated by onCreateDialog(2) and filled by
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Track info dialog contents, filled by setTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState so a recreated dialog shows the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    
    /**
     * trackInfoTask is the lookup in progress, cancelled by the progress dialog or onDestroy.
     * pendingTrackItem is the item it is for; it is saved as a parcelable so a lookup interrupted
     * by recreation restarts when the progress dialog is prepared again.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;
    /**
     * Compared by isNewHtml and saved under LastBad7Html, so a failed stream is not asked again
     * after recreation either.
     */
    volatile String lastHtml;    // Last stream status page that could not be read
    
    /**
     * Builds share text for one item: the title followed by whichever of album, artist and year
     * are non-empty in parentheses, then the URI when the item has a shareable URL; with no title
     * the URI alone is used. For title A, no album, artist B and year 2001 the core is A (B,
     * 2001). The result is wrapped by the listening_to string in every case.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one detail exists; a bare title stays as
                // it is.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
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
                // The URL follows after a space only for items that report hasShareableUrl.
                if (track.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                // Without a title the URI is used even when it is not shareable; a null or empty
                // URI leaves the text empty.
                String trackUri = track.uri;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * First half of setting a sound: records the request, then acts at once if storage write
     * permission is held, otherwise shows a rationale dialog or the system prompt. A prompt answer
     * arrives in onRequestPermissionsResult under the same request code, which reads the stored
     * track index.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission before; the rationale dialog then asks
            // first and only its OK button raises the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // pendingRequestCode is read here, not the argument, because the
                            // dialog answers later; the request code chooses the case in
                            // onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Show permission request popup
                                ActivityCompat.requestPermissions(Audio325029.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingRequestCode);
                                break;
                            }
                            // Declining clears the stored request so a later result cannot apply a
                            // stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog by back or an outside tap also clears the stored request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: codes 1 to 3 set the matching sound at once; any other code
            // does nothing, and the stored request is cleared either way.
            switch (requestCode) {
                case 1:  setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2:  setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:  setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Runs when AudioService binds: stores the service, refreshes the play bar, merges the
     * activity and service playlists, then plays any deferred autoplay track. Deferred autoplay
     * waits for this point because playTrack does nothing without a service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // updateControls stops blinking, so a paused service restarts the blinking time label
            // afterwards.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

            }
            // A non-empty service list that is the same list is adopted so both sides share one
            // instance and its current index; an empty service list receives ours; a different
            // non-empty list is left alone and the activity keeps its own.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // startPosition is reset and autoplay is turned off each time the activity
                        // hands over or takes a playlist. This way the service does not resume on
                        // its own because of state from an earlier session.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(audioServicePlaylist);
                        }
                    }
                }else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over autoPlayPending, and both are consumed so a
                // later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the stored modes now that the service can supply fallbacks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared here; the audioService field is not cleared until
        // onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Runs when AudioCacheService binds: switches it to the shared audio_cache.dat file, folds
     * this activity's own Audio325029_cache.dat into it, then starts a CacheSyncTask to bring
     * cache states in line with files and playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio325029_cache.dat");
            // The task reads the playlist and both services through this activity reference on a
            // background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio325029.this;
            cacheTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName className) {
            // cacheRequest is dropped together with the connection.
            cacheConnected = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run toggles the current time label: it shows the label when blinkVisible is true, hides
     * it otherwise, then flips the flag. The paused state starts the blinker; startBlinking stops
     * it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
            @Override public final void run() {
                // Toggle the current time display
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
    });

    /**
     * Brings the play bar in line with the service. The seek bar is looked up again on every call
     * because onStop drops the reference. Controls are live only when the service holds this
     * activity's playlist; otherwise seek bar, times, title and buttons are reset to the idle
     * state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and the progress loop are read only from a prepared player;
                // an unprepared one gets progress 0 and keeps the previous time labels.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title is shown or the no_track text
                    // is shown, so an error or status message set by a broadcast is not replaced.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Set up periodic refresh of current time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. fromUser filters out setProgress calls made
                // by this class; a drag seeks the service only while it holds this playlist, but
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ensure a valid icon is being displayed for current shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is set and only tints it active; the other modes set the
        // shuffle drawable with the inactive tint.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Save the current playlist shuffle mode in preferences and display a toast indicating new mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Both the activity list and the service list get the mode. SEQUENTIAL only changes the
        // mode field; no reordering happens here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only if its order differs from ours, or when there
                // is no activity list. When both refer to one instance, the shuffle above already
                // reordered it and a second shuffle is skipped.
                if ((playlist != null) ? (!audioServicePlaylist.hasSameOrder(playlist)) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE so getShuffleMode can read it back with valueOf.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Ensure a valid icon is being displayed for current repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and ONE_TRACK end with the active
        // tint, while OFF and any other mode get the repeat drawable with the inactive tint.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Save the current repeat mode in preferences and display a toast indicating new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Service first, then the activity list, so both agree even when they are separate
        // instances; the mode is then stored under REPEAT_MODE by name.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }
    
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, 
            DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel, so callers tell them apart by the which
        // argument; cancelling by back goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean enabled) {
        // The argument alone cannot show the pause button: the service must also hold this
        // playlist. Exactly one of play and pause is visible, and the buttons are looked up
        // lazily.
        boolean isPlaying = enabled && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isNewHtml(String newHtml) {
        // True for a non-null URI other than the one whose status page last failed; null gives
        // false, so a live stream with no URI goes straight to the dialog without metadata.
        return (newHtml != null) && !newHtml.equals(lastHtml);
    }
    
    /**
     * Ask the user to let the app modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request, then asks through a dialog; OK opens the system screen for this
        // app's package with request code 50, and onActivityResult continues with the storage
        // permission step if writing is now allowed. Cancel or dismissal clears the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Show settings app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenretro.sholawatupinipinoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the display label for a ringtone type.
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    private void setTrackTitle(String newTitle) {
        // Recorded before the view lookup so the text survives to onSaveInstanceState even when no
        // title view exists.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }
    
    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from resource arrays. The expander with
        // folder, current modes and id is published as the manager's current playlist before the
        // service starts, and the request carries the resource array ids and the file name. The
        // answer comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides
        // the progress shown here.
        Intent msgIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio325029_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio325029/playlist_775141_245788_325029";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is used as the playlist id. isSameAs comparisons between the
        // activity and the service depend on this value being stable.
        builder.id = getClass().getName();
        Audio325029_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio325029_track_files);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio325029_track_titles);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio325029_track_descriptions);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio325029_track_types);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325029_playlist.json");
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        showRefreshProgress();
    }
    
    private void refreshList() {
        // Points the list at the current playlist and runs a deferred autoplay. The adapter is
        // created once and later only given the new playlist, and the saved listIndex row is
        // scrolled into view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio325029));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's private file, separate from the named file getPrefs
        // uses for modes.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        //find last position in the list
        if(pref != null) {
            int savedPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
        // Deferred autoplay fires only if the service is stopped, or paused on another list, so
        // ongoing playback is not interrupted. For example, paused on this list plays nothing;
        // paused on a different list plays the requested track. The request is consumed either
        // way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenretro.sholawatupinipinoffline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, defaulting to OFF. valueOf never returns null, so the playlist and
        // service fallbacks are reached only if preferences are unavailable; a stored name that is
        // not a RepeatMode makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePlaybackState() {
        // Save list position and current track
        if (layoutManager != null) {
            int fvItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fvItem == RecyclerView.NO_POSITION) {
                fvItem = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor listSettings = pref.edit();
                if (listSettings != null) {
                    listSettings.putInt("listIndex", fvItem);
                    if (playlist != null) {
                        listSettings.putString("playerState", playlist.playbackState.name());
                        listSettings.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    listSettings.commit();
                }
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds the same list by isSameAs; it says nothing about whether
        // audio is actually playing.
        return (audioService != null) && (playlist != null) 
            && playlist.isSameAs(audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Before API 23 the write settings permission cannot be withheld at run time, so true is
        // returned.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    private boolean hasTelephony() {
        // A device counts as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a
        // missing manager also yields true.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }
    
    private void showRefreshProgress() {
        // With the refresh item available its action view is expanded now; otherwise the request
        // is remembered and onCreateOptionsMenu repeats it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the remembered request too, so a later menu creation does not show progress
        // again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Replaces the service's list with the loaded one without losing the track it is on. If
        // the service list differs from the activity's current list and is not even the same list,
        // the method returns and the service keeps its own.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist aPlaylist = audioService.getPlaylist();
            if (aPlaylist != null) {
                // Called before Playlist comparisons. Playlist.beginSync is its own static
                // call, so its purpose is not visible from here.
                Playlist.beginSync();
                if (!aPlaylist.matches(playlist)) {
                    if (!aPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still names the service's current
                    // item; otherwise the item is looked up in the loaded list, first as an item
                    // and then by URI. A position still -1 or out of range leaves the loaded
                    // list's index unchanged.
                    int pos = aPlaylist.getCurrentIndex();
                    if ((pos == -1) || !AudioItem.areSame(aPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem aCurrent = audioService.getCurrentItem();
                        if (aCurrent != null) {
                            pos = loadedPlaylist.indexOf(aCurrent);
                            if (pos == -1) {
                                pos = loadedPlaylist.indexOfUri(aCurrent.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) {
                        loadedPlaylist.setCurrentIndex(pos);
                    }
                }
                // The loaded list takes the service's playback state before the hand-over.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no list; startPosition is reset to 0 as on the
            // other hand-overs.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Receives playback broadcasts from AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this activity's playlist, so playback of
         * another list does not touch this play bar.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.STATE");
                intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button, resets the position to
                    // 0:00, and keeps the time label steady.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and blanks the title unless it already shows no_track
                    // or no title was set.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if ((statusText != null) 
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rereads duration and position through updateControls, which also
                    // restarts the progress loop.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the time label blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                }
                // The rows are redrawn on every state change.
                RecyclerView.Adapter pa = recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Only a seek bar already looked up is moved; the label takes the same position,
                // formatted.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped blanks
                // the title unless no_track is showing; for example a late title after a stop
                // leaves the bar empty.
                boolean isStopped;
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                    isStopped = false;
                } else {
                    isStopped = (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped);
                }
                if (isStopped && (statusText != null) 
                    && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenretro.sholawatupinipinoffline.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /**
     * Listens for the ringtone service's success and error broadcasts; neither one changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was successfully set
            } else if ("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from Audio325029_PlaylistManager: a loaded or expanded list replaces the
         * playlist field and is handed to the service, a missing saved list triggers an expansion,
         * and errors only end the refresh progress when expansion failed.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list being replaced: true when the service has none or holds the
                // same list.
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist loadedPlaylist = Audio325029_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Modes stored in preferences override whatever the loaded list carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is updated before refreshList, whose deferred autoplay checks
                    // the service's list.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager.
                    savePlaylist();
                    if (autoPlay) {
                        // Hands the same list over once more with startPosition 0; no play request
                        // is sent.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed and a paused service gets its blinking label, as in
                    // the connect callback.
                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                        
                    }
                }
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving here or refreshing controls; progress is
                // hidden even when no list arrived.
                boolean autoPlay = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                

                Playlist loadedPlaylist = Audio325029_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing -- playlist doesn't need to know about save completed
            } else if ("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold a PlaylistStatus name for valueOf. Only ERROR_EXPANDING ends
                // the refresh progress; saving and loading errors are ignored here.
                String status = intent.getStringExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Play bar buttons. Play, pause and stop do nothing before the service is bound; previous and
     * next fall back to moving the activity's own cursor when the service is not on this list.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity list to the service and starts its current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio325029.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio325029.this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent launchIntent = new Intent(audioService.getStopAction(), null, Audio325029.this, audioService.getClass());
                    startService(launchIntent);
                }
            } else if (viewId == R.id.prev) {
                // With the service on this list the step is delegated; otherwise only the activity
                // list's current index moves and the rows are redrawn, and nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent launchIntent = new Intent(audioService.getPrevAction(), null, Audio325029.this, audioService.getClass());
                    startService(launchIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) {
                            pa.notifyDataSetChanged();
                        }
                    } else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent launchIntent = new Intent(audioService.getNextAction(), null, Audio325029.this, audioService.getClass());
                    startService(launchIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) {
                            pa.notifyDataSetChanged();
                        }
                    } else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF :
                    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                    	setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores saved fields, then picks where the playlist comes from.
        // Services and receivers are not touched here; onStart attaches them.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio325029_activity_title);
        // The controls layout is swapped in for the stub; NO_ID keeps the root id from the layout,
        // so later lookups of R.id.music_controls find the inflated controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired to onClick; any that the layout lacks are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // No null check here: the layout must contain R.id.recycler, and later code relies on
        // recyclerView as well.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppStrings.getSourceId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the info dialog was open or a lookup was in progress when
        // the state was saved.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title text puts back the last shown text, including error or status
            // messages.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no AutoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only when no manager load is running: an expandable list is requested from the manager
        // and arrives by broadcast, otherwise the list is built here from four resource arrays.
        if (!Audio325029_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio325029_track_types, R.array.Audio325029_track_files);
            // While track info is open or being restored, 0 is passed as the maximum age instead
            // of 86400000.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist unless it is older than a day
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio325029/playlist_775141_245788_325029";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio325029_track_files,
                    R.array.Audio325029_track_titles, R.array.Audio325029_track_descriptions,
                    R.array.Audio325029_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name is the id, matching expandPlaylist, so isSameAs treats both
                // sources as one list.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // A built list is shown at once; autoplay still waits for the service connection.
                refreshList();
            }
        } else {
            // A manager load is already running: a fresh start recomputes the flags, and the
            // result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio325029_track_types,
                    R.array.Audio325029_track_files);
            }
            // Shows progress if that running job is an expansion.
            if (Audio325029_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys act on the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors for the toolbar theme's default colours.
        applyThemeColors(-1);
    }

    @Override protected void onPause() {
        // List position and playback state are saved on every pause for refreshList to restore.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }
    
    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Fill in the track info fields from the item and any stream status.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        // Metadata is used unless it is the empty() instance, compared by reference. A non-empty
        // song title follows the item title after a blank line; for title R and song S the title
        // is R, two line separators, S. The status text has one line each for online state,
        // current and unique listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = (metadata.getSongTitle().length() > 0)
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString((metadata.streamStatus != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are cleared, so those sections stay hidden in the dialog.
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Replace the progress dialog with the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Cleared first so the finished lookup is not saved and restarted on recreation. The
        // dialog swap is posted to the handler, created on the activity's thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    // removeDialog discards the progress dialog so the next showDialog(3) creates
                    // and prepares a new one; the info dialog then reads the fields set here,
                    // starting at the top.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills a dialog just before it shows. For 2, each of the artist, album, year, status and
        // description sections shows heading, divider and text only when its value is non-empty; a
        // missing title shows track_has_no_title. For 3, the lookup for pendingTrackItem starts
        // here, so restoring the progress dialog after recreation also restarts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Track info
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle
                            : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied after layout through post; fresh
                            // dialogs use 0 and restored ones the saved offset.
                            final ScrollView outerView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (outerView != null) {
                                outerView.post(new Runnable() {
                                    @Override public final void run() {
                                        outerView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // Getting track info
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams ask for their status page unless that URI failed before, in
                    // which case the dialog opens at once without metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.TrackInfoTaskCallback streamCallback = new TrackInfoTask.TrackInfoTaskCallback() {
                                @Override public final void onTaskComplete(boolean result, ShoutcastMetadata shoutcastMetadata, String html) {
                                    if (!result) {
                                        // Don't ask this stream for its status page again
                                        lastHtml = item.uri;
                                    }
                                    showTrackInfo(item, shoutcastMetadata);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            break;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoTask.TrackInfoTaskCallback trackInfoTaskCallback = new TrackInfoTask.TrackInfoTaskCallback() {
                        @Override public final void onTaskComplete(boolean result, ShoutcastMetadata shoutcastMetadata, String html) {
                            showTrackInfo(item, shoutcastMetadata);
                        }
                    };
                    // Tracks packed in the app's assets are read through a file descriptor; any
                    // other item is looked up by URI with RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackFilename = item.uri;
                            // The asset path is the playlist folder, a slash, then the item URI;
                            // folder F and URI a.mp3 give F/a.mp3. A null or empty folder uses the
                            // URI alone.
                            String trackFolder = (playlist != null) ? playlist.folder : "Audio325029/playlist_775141_245788_325029";
                            if ((trackFolder != null) && !"".equals(trackFolder)) {
                                trackFilename = trackFolder + "/" + trackFilename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskCallback);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Creates a dialog the first time its id is shown. Both ways of closing the info dialog
        // clear showingTrackInfo so it is not reopened after recreation; cancelling the progress
        // dialog cancels the lookup.
        switch (id) {
            case 2: { // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: { // Getting track info
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // With no lookup in progress the cancel leaves the dialog to close on its
                        // own.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override protected void onDestroy() {
        // Cancels any running lookup and drops the pending item and service reference before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen. If writing is now
        // allowed and a request is stored, the storage permission step runs with it; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onRestart() {
        // Only expandable playlists react: an EXPANDED manager status starts a new expansion,
        // SAVED reloads the file with the one-day limit.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio325029_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file no older than maxAgeMillis; the answer is
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR to PlaylistManagerReceiver.
        Intent msgIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.action.LOAD", null, this, Audio325029_PlaylistManager.class);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325029_playlist.json");
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(msgIntent);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the fields onCreate reads back, under the same keys. The dialog scroll offset is
        // captured only while the info dialog is open.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View outerView = trackInfoView.findViewById(R.id.scrollview);
            if (outerView != null) {
                trackInfoScrollY = outerView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override protected void onStart() {
        // Attaches the screen to its services and broadcasts, undone by onStop. AudioService is
        // bound once, guarded by serviceBound and serviceStarting; the cache service is bound on
        // every start. Receivers are registered only when absent, and updateControls shows the
        // idle state until the connection callback refreshes it.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // Bind to the service
            Intent launchIntent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START", null, Audio325029.this, AudioService.class);
            launchIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
            bindService(launchIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection callback starts the cache sync, so a sync runs after each start.
        bindService(new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.START", null, Audio325029.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            // AudioService broadcasts, delivered to AudioServiceReceiver through this app's local
            // broadcast manager.
            IntentFilter iFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio325029.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR from
        // the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        updateControls();
    }

    @Override protected void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache sync,
        // unbinds both services, unregisters the three receivers and drops cached views so
        // updateControls and setTrackTitle look them up again.
        super.onStop();
        if (playlistExpandable && !Audio325029_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // When sharing is enabled the share item is shown as an action; the refresh item exists
        // only when needRefreshAction is set, and a progress request made before the menu existed
        // is shown now.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }
    
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio325029_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; OFF and any
        // unlisted repeat mode check the off entry.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubmenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: checkedItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkedItemId = R.id.repeat_mode_all; break;
                }
                MenuItem menuItem = repeatModeSubmenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position, then re-expands the playlist. Share builds its text
        // from the service when it is prepared, otherwise from the playlist's current item, and
        // falls back to the app name.
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case R.id.share: {
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; real text is wrapped in listening_to
                    // and the current item's URL is appended when it is shareable.
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) 
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    } else {
                        nowPlaying = "";
                    }
                    AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                    if ((audioServiceAudioItem != null) && audioServiceAudioItem.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioServiceAudioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                } else {
                    nowPlaying = "";
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppStrings.getName(this, sourceId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                return true;
            }
            // Only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.shuffle_mode_on: {
                // These cases break rather than return, so the base class still sees the item and
                // its answer is returned.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist; without one they pass to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.stop: {
                // Stop needs a bound service; the item counts as handled either way.
                if (audioService != null) {
                    Intent launchIntent = new Intent(audioService.getStopAction(), null, Audio325029.this, audioService.getClass());
                    startService(launchIntent);
                }
                return true;
            }
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override protected boolean isParentReachable() {
        // Asks the shared navigation helper with the material style name.
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override public void onDelayedAdLoad() {
        // Reloads the content ad into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio325029.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * This is called whenever a new track is selected in the playlist.
     */
    @Override public void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play the track indicated by trackIndex
     */
    private void playTrack(int trackIndex) {
        // The index is set first so the service receives a list already pointing at the track. An
        // index the adapter cannot resolve stops here, after the index was set.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            // startPosition 0 and autoplay off, as on every hand-over in this class, before the
            // play intent names the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio325029.this, audioService.getClass());
            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind, so the connection callback
            // refreshes controls later; when bound they refresh now.
            if (!serviceBound) {
                serviceStarting = true;
                // Bind to the service
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Context menu groups: 6 = track info, 1 = ringtone, 2 = notification sound, 3 = alarm sound, 4 = share.
     */
    @Override public void onCreateTrackMenu(ContextMenu menu, int contextTrackIndex) {
        // Menu item ids carry the track index and group ids the action, which
        // onContextItemSelected reads back. Nothing is added for an invalid index; track info
        // appears only when the item exists, and ringtone only on devices with telephony.
        if ((playlist != null) && playlist.isValidIndex(contextTrackIndex)) {
            AudioItem selectedItem = playlist.getItem(contextTrackIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, contextTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, contextTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, contextTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, contextTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, contextTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackMenu; -1 and unknown groups go to the
        // base class, handled groups return true.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: { // Track info
                // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the
                // lookup.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: { // Ringtone
                // Setting a sound first needs write settings access, then the storage permission;
                // each step resumes with the stored request code and index.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            }
            case 4: { // Share
                // Shares the chosen item's own text, regardless of what is playing; the app name
                // is used only if that text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(itemIndex);
                        if (itemToShare != null) {
                            String nowPlaying = getNowPlayingText(itemToShare);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppStrings.getName(this, sourceId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: { // Cache and play track
                // Cache and play: only cacheable, non-live items. A play intent with track index,
                // playlist id, manager prefix, title and a pending load intent for the saved
                // playlist is wrapped in a PendingIntent and handed to the cache service for use
                // after the download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep the two PendingIntents
                            // from matching earlier ones, which the platform would otherwise
                            // reuse.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String audioItemTitle = audioItem.title;

                            Intent playIntent = new Intent("com.fenretro.sholawatupinipinoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio325029_PlaylistManager.getActionPrefix());
                            if ((audioItemTitle != null) && !audioItemTitle.isEmpty()) {
                                playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.TITLE", audioItemTitle);
                            }
                            Intent intent = Audio325029_PlaylistManager.buildLoadIntent(this, 
                                "Audio325029_playlist.json");
                            playIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), 
                                intent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // Download the file, then play it
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, 
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 12: { // Add to cache
                // Add to cache downloads without playing, through the bound service or a DOWNLOAD
                // intent with autoplay off.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Play track goes through playTrack, like a row tap.
            case 15: { // Play track
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: { // Pause track
                // Pause and stop act only on the track the service is playing from this list, so
                // another row's entry cannot pause the current track.
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio325029.this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }
            case 17: { // Stop track
                if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent launchIntent = new Intent(audioService.getStopAction(), null, Audio325029.this, audioService.getClass());
                    startService(launchIntent);
                }
                break;
            }
            case 18: { // Reset track
                // Reset sets the cached progress to 0. For the service's current track it also
                // seeks to 0; other tracks only need the cache service. Rows are redrawn when
                // either branch ran.
                boolean doRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                        doRefresh = true;
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter pa = recyclerView.getAdapter();
                        if (pa != null) {
                            pa.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Remove from cache
                // Remove from cache deletes through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.fenretro.sholawatupinipinoffline.AudioCache.action.DELETE", null, 
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour; the text colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Apply the custom theming colors to the player controls
     */
    private void applyThemeColors(int newTextColor) {
        // Sets activeColor from the argument, or from the toolbar theme's text colour when it is
        // -1 and a theme exists; otherwise the earlier value stays. inactiveColor is the theme's
        // secondary text colour derived from it, or equal to it without a theme.
        ImageView iconView;
        TextView textView;
        if (newTextColor == -1) {
            // Set default theme colors
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = newTextColor;
            }
        } else {
            activeColor = newTextColor;
        }
        
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next and the three labels take the active colour; shuffle and
        // repeat start inactive until their update methods tint them.
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override protected void setContentView() {
        // Inflates the audio_main layout into the activity.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set the specified track as the default ringtone, notification sound, or alarm sound.
     * Ringtones can only be set on devices with telephony.
     */
    private void setAsSound(int trackIndex, int type) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones. Each failure shows a toast naming the problem; on
        // success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), 
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenretro.sholawatupinipinoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the pending sound once storage permission has been granted.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the system prompt started by requestSoundPermission. The track index comes from
        // the stored request because the callback carries only the request code; an empty
        // grantResults array, as from an interrupted prompt, sets nothing. The stored request is
        // cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use and kept; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; the first call creates the reused Toast.
        if ((message != null) && (message.length() > 0)) {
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
     * Save playlist to JSON file
     */
    private void savePlaylist() {
        // Publishes the playlist as the manager's current playlist before starting the SAVE
        // request, so the manager finds this list when it runs.
        Intent msgIntent = new Intent("com.fenretro.sholawatupinipinoffline.Audio325029.PlaylistManager.action.SAVE", null, this, Audio325029_PlaylistManager.class);
        msgIntent.putExtra("com.fenretro.sholawatupinipinoffline.PlaylistManager.extra.FILENAME", "Audio325029_playlist.json");
        Audio325029_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private void startBlinking() {
        // Stops the blinker and leaves the time label visible; nothing happens until the label has
        // been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bring the cache state of every playlist item up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the connection callback before execute; every read goes through it.
         */
        Audio325029 activity;

        @Override protected final Object doInBackground(Object[] args) {
            // Reconciles each playlist item's cache entry with files on disk and, when the service
            // is bound, with playback. Returns whether any entry changed so onPostExecute can
            // redraw; cancellation is checked once per item.
            boolean listChanged = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return new Boolean(listChanged);
            }
            // Storage and network state are read once for the whole pass.
            boolean allowCache = NetworkState.isStorageAvailable();
            boolean allowReacting = NetworkState.isOnline();
            if (activity.audioService != null) {
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service is on another list, the empty item makes areSame false for
                // every row.
                AudioItem audioServiceAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numFeedItems = activity.playlist.size();
                for (int i = 0; i < numFeedItems; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uriString = audioItem.uri;
                        boolean isCurrentItem = AudioItem.areSame(audioItem, audioServiceAudioItem);
                        if (activity.audioCacheService.containsItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            // A saved entry whose file is gone, or whose storage is unavailable,
                            // is marked unsaved.
                            if (cacheItem.saved) {
                                boolean cacheFileExists = allowCache && (activity.audioCacheService != null) && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = allowCache && (activity.audioCacheService != null) && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items download only when online, and only if cacheable and
                            // not live.
                            if (allowReacting && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadItem(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // Entries marked playing or streaming that are not the service's
                                // current item are set to STOPPED.
                                if (!(isCurrentPlaylist && isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other service state leaves it as is.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            if (newState != null) {
                                activity.audioCacheService.setItemStatus(uriString, newState);
                                listChanged = true;
                            }
                        }
                    }
                } 
            } else {
                // Without the service only the file checks run; playback states are left
                // unchanged.
                int numFeedItems = activity.playlist.size();
                for (int i = 0; i < numFeedItems; ++i) {
                    boolean cacheFileExists;
                    if (this.isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uriString = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            if (cacheItem.saved) {
                                cacheFileExists = allowCache && (activity.audioCacheService != null) && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                cacheFileExists = allowCache && (activity.audioCacheService != null) && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemSaved(uriString, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(listChanged);
        }

        @Override protected final void onCancelled() {}

        @Override protected final void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && ((Boolean)result).booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
                if (pa != null) {
                    pa.notifyDataSetChanged();
                }
            }
        }
    }
}
