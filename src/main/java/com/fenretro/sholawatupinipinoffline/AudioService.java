package com.fenretro.sholawatupinipinoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. The screens bind it (action START), hand it their playlist and start it with
 * the PLAY, PAUSE, STOP, NEXT and PREV actions; it plays the playlist's current track with a
 * MediaPlayer and tells them what happens only through local broadcasts. Being a started service, it
 * goes on playing when the screen is closed, with its own notification controls.
 */
public class AudioService extends Service {
    /**
     * Preparing covers both the wait for a playlist and the MediaPlayer's prepareAsync; only
     * Playing and Paused have a track loaded in the player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.fenretro.sholawatupinipinoffline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.fenretro.sholawatupinipinoffline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.fenretro.sholawatupinipinoffline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.fenretro.sholawatupinipinoffline.audio.action.NEXT";
    private static final String ACTION_PREV = "com.fenretro.sholawatupinipinoffline.audio.action.PREV";

    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so they reach receivers in this
     * process alone.
     */
    private static final String STATE_CHANGED = "com.fenretro.sholawatupinipinoffline.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "com.fenretro.sholawatupinipinoffline.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.fenretro.sholawatupinipinoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = "com.fenretro.sholawatupinipinoffline.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.fenretro.sholawatupinipinoffline.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.fenretro.sholawatupinipinoffline.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.fenretro.sholawatupinipinoffline.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.fenretro.sholawatupinipinoffline.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.fenretro.sholawatupinipinoffline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.fenretro.sholawatupinipinoffline.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.fenretro.sholawatupinipinoffline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.fenretro.sholawatupinipinoffline.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenretro.sholawatupinipinoffline.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Used both for the channel created on Android O and later and for every notification built.
     */
    private static final String CHANNEL_ID = "audio_playback";
    // the shared cache file, as the screens select it
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // the running instance, reached by the playlist managers through the statics below
    private static AudioService runningService;

    /**
     * Where the next started track begins, in milliseconds; used once, then back to 0.
     */
    public int startPosition;

    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created with the service, so on the main thread; positionUpdater therefore runs there,
     * together with all other state changes.
     */
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private int playerType;
    // a PLAY for a playlist the service does not hold waits for that playlist to be loaded
    private boolean autoPlay;
    /**
     * Non-null only while a PLAY waits for its playlist; endWait clears it.
     */
    private String awaitedPlaylistId;
    /**
     * -1 means the loaded playlist's own current track.
     */
    private int awaitedTrackIndex;
    private BroadcastReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;

    /**
     * Until this connects, getCachedFilePath finds nothing, so every track that is not an asset
     * streams from its remote address.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheService.changeCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Sends the position every second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        // The chain reposts itself only while Playing, so any other state ends it; resume removes
        // a pending run first, so there is never more than one chain.
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent i = new Intent(POSITION_CHANGED);
                i.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                localBroadcastManager.sendBroadcast(i);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist from its file (called on the manager's worker thread).
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * A playlist manager expanded a playlist; it passes the playlist as it was before the expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * The managers call from a worker thread; posting to the main looper keeps all service state
     * on one thread. runningService is read when the post runs, so a playlist arriving after
     * onDestroy is dropped.
     */
    private static void deliverPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null)
                    runningService.takePlaylist(playlist);
            }
        });
    }

    /**
     * The playlist that a PLAY waits for starts at the awaited track (its current one when the PLAY
     * named none); a new copy of the playlist in play (same playlist, with tracks) replaces it and
     * stays on the playing item. A playlist as it was before an expansion has no tracks yet and
     * changes nothing.
     */
    private void takePlaylist(Playlist loaded) {
        // An invalid index (for example -1 from an empty playlist) keeps the wait open; the
        // manager's broadcast that follows then gives up waiting.
        if (autoPlay && loaded.id.equals(awaitedPlaylistId)) {
            int index = (awaitedTrackIndex == -1) ? loaded.getCurrentIndex() : awaitedTrackIndex;

            if (loaded.isValidIndex(index)) {
                endWait();
                playlist = loaded;
                playlist.setCurrentIndex(index);
                playCurrent();
            }
        } else if ((playlist != null) && (playlist != loaded) && playlist.isSameAs(loaded) && (loaded.size() > 0)) {
            // When the playing item is not in the new copy (-1), the copy keeps its own current
            // index.
            int index = loaded.indexOf(currentItem);

            if (loaded.isValidIndex(index))
                loaded.setCurrentIndex(index);
            // The rows read the state from the playlist, so the new copy needs it before it
            // replaces the old one.
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * A track is loaded in the player, so its position and duration can be read.
     */
    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    /**
     * The current track plays from its remote address (not from the assets or the cache).
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * -1 while nothing is loaded; the player's position is read only in Playing or Paused.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Ignored unless a track is loaded, so a seek during Preparing is lost.
     */
    public void seekTo(int position) {
        if (isPrepared())
            player.seekTo(position);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false ends the wait of a PLAY for its playlist: nothing starts on its own any more.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Only acts while a wait is open; setting false otherwise just clears the flag.
        if (!autoPlay && (awaitedPlaylistId != null)) {
            endWait();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions take the channel id
        // and ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                                                  getString(R.string.audio_service_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = this;
        // cached downloads are played from their files
        bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a playlist delivery posted from now on finds no service.
        runningService = null;
        releasePlayer();
        // Unregisters the playlist manager receiver if a wait was still open.
        endWait();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Every action runs on the main thread, the same thread as the player callbacks, so no
        // locking is needed.
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(true);
        else if (ACTION_PREV.equals(action))
            skip(false);
        // a service with nothing to play does not stay started
        if (state == PlaybackState.Stopped)
            stopSelf();
        // Not recreated after its process is killed unless start intents are still pending;
        // playback does not come back on its own.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: the track TRACK_INDEX (default: the current one) of the playlist; a paused current track
     * resumes. With a PLAYLIST_ID the service does not hold, it asks the playlist's manager to load it
     * (PLAYLIST_LOAD_INTENT) and plays the track when the playlist arrives.
     */
    private void play(Intent intent) {
        // Kept and echoed in every STATE_CHANGED broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A playlist id other than the one held (or any id when none is held) starts a wait
        // instead of playing.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            awaitPlaylist(intent, playlistId, index);
            return;
        }
        // A PLAY without a playlist does nothing; onStartCommand then stops the service, since the
        // state stays Stopped.
        if (playlist == null)
            return;
        if (index == -1)
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            return;
        // The same track again: Paused resumes, Preparing or Playing is left alone, and only
        // Stopped starts it over from the beginning.
        if (playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped)
                return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        // The old track stops and an earlier wait's receiver is dropped, so at most one receiver
        // is ever registered.
        releasePlayer();
        endWait();
        autoPlay = true;
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        nowPlayingText = (title != null) ? title : "";
        // Preparing puts the service in the foreground while it waits; the title from the intent
        // shows until the track's own title replaces it.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        // The manager's broadcasts follow its call of onPlaylistLoaded: one that finds the service
        // still waiting means the track will not come (no file, an error, or no such track).
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");

        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The wait may already have ended through takePlaylist; then the broadcast means
                // nothing.
                if (awaitedPlaylistId != null)
                    giveUpWaiting();
            }
        };
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no load will happen, so waiting would never end.
            giveUpWaiting();
        }
    }

    private void giveUpWaiting() {
        endWait();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_service_error_playlist_not_loaded));
    }

    /**
     * Callable when no wait is open; it leaves the playback state alone.
     */
    private void endWait() {
        autoPlay = false;
        awaitedPlaylistId = null;
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Prepares and starts the playlist's current track: an asset from the playlist's folder, a
     * downloaded file from the cache, or else the remote address.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();

        // releasePlayer clears currentItem, so the new item is assigned only after it.
        releasePlayer();
        currentItem = item;
        nowPlayingText = (item.title != null) ? item.title : "";
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        // Sent before preparing, so the screens move to the new track at once.
        localBroadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                                  .setUsage(AudioAttributes.USAGE_MEDIA)
                                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                  .build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // startPosition is used for one track only and reset even when it was not used.
                if (startPosition > 0)
                    mp.seekTo(startPosition);
                startPosition = 0;
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // the playlist's repeat and shuffle modes choose what follows
                if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
                    playCurrent();
                else
                    stop();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion, which would advance the playlist.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder: folder "a" and uri "b.mp3" open
                // "a/b.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);

                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has taken the descriptor by now, so it can be closed here.
                descriptor.close();
            } else {
                String path = getCachedFilePath(item);

                if (path != null) {
                    player.setDataSource(path);
                } else {
                    // Set only on the remote path; releasePlayer sets it back to false for the
                    // next track.
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            // Asynchronous so a remote source does not block the main thread; onPrepared then
            // starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    /**
     * The file of a downloaded track, or null when the cache has none.
     */
    private String getCachedFilePath(AudioItem item) {
        // The index can still name a file that no longer exists, so the file itself is checked
        // too.
        if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
            String path = audioCacheService.getFilePath(item.uri);

            if (new File(path).exists())
                return path;
        }
        return null;
    }

    /**
     * Requires a prepared player: called from onPrepared, or from Paused.
     */
    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * A PAUSE during Preparing is ignored; the track still starts when prepared.
     */
    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        endWait();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * NEXT and PREV move in the playlist's play order; the new track plays unless the service is
     * stopped.
     */
    private void skip(boolean forward) {
        if (playlist == null)
            return;
        if (forward)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        else
            playlist.previous();
        // When stopped only the index moves; the screens learn of it from TRACK_CHANGED, and no
        // player is created.
        if (state == PlaybackState.Stopped)
            localBroadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));
        else
            playCurrent();
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // after Stopped, which clears the screens' title, so the message stays
        broadcastError(getString(R.string.audio_service_error_playing, nowPlayingText));
    }

    /**
     * Ends the player and forgets the track it held.
     */
    private void releasePlayer() {
        // Stops the position updates first, so none reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
    }

    /**
     * Records the state in the playlist (its rows show it), tells the screens, and keeps the
     * notification: foreground while preparing or playing, left in place while paused, removed when
     * stopped, when the service also ends its started state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;

        Intent i = new Intent(STATE_CHANGED);
        i.putExtra(EXTRA_STATE, newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(i);

        switch (newState) {
        case Preparing:
        case Playing:
            // Called on every Preparing or Playing change, which also refreshes the notification
            // text.
            startForeground(R.id.audio_playback_notification, buildNotification());
            break;
        case Paused:
            // false keeps the notification; the new one shows Play and is not ongoing, so it can
            // be swiped away.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
            break;
        case Stopped:
            stopForeground(true);
            // While screens are still bound, the service goes on after this and ends only once
            // they unbind.
            stopSelf();
            break;
        }
    }

    private Notification buildNotification() {
        // The second action swaps between Pause and Play with the state.
        boolean paused = (state == PlaybackState.Paused);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
               .setSmallIcon(android.R.drawable.ic_media_play)
               .setContentTitle(getString(R.string.now_playing))
               .setContentText(nowPlayingText)
               .setOngoing(!paused)
               .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_previous), actionIntent(ACTION_PREV))
               .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                          getString(paused ? R.string.control_play : R.string.control_pause),
                          actionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
               .addAction(android.R.drawable.ic_media_next, getString(R.string.control_next), actionIntent(ACTION_NEXT))
               .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), actionIntent(ACTION_STOP))
               .build();
    }

    private PendingIntent actionIntent(String action) {
        // Every action uses request code 0; their actions differ, so each is still a separate
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    private void broadcastNowPlayingText() {
        Intent i = new Intent(NOW_PLAYING_TEXT_CHANGED);
        i.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String message) {
        Intent i = new Intent(ERROR);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(i);
    }
}
