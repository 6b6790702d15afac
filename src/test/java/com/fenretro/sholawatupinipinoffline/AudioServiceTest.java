/*
 * Drives AudioService directly under Robolectric to check how it moves through a two-track asset
 * playlist in each repeat mode, how it reports a track it cannot open, and how it waits for,
 * adopts or swaps in a playlist a playlist manager loads. setUp gives every track a fixed length,
 * makes the cache service unbindable, and collects the service's local state, now-playing text and
 * error broadcasts into three lists the tests compare. Commands go straight to onStartCommand, and
 * the main looper is then idled so posted work and broadcasts finish before any assertion. Timed
 * tests move the looper clock past one track's length.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These prefixes are joined to the service's extra keys and broadcast actions, so they must
     * match the service's names exactly or the receiver and the extras silently miss.
     */
    private static final String EXTRA = "com.fenretro.sholawatupinipinoffline.extra.";
    private static final String BROADCAST = "com.fenretro.sholawatupinipinoffline.broadcast.";
    /**
     * The manager prefix handed to the service, and also used to build the manager's LOAD action
     * and its PLAYLIST_NOT_LOADED broadcast.
     */
    private static final String PREFIX = "com.fenretro.sholawatupinipinoffline.Audio292986.PlaylistManager.";
    /**
     * Milliseconds reported for every track, so runFor(DURATION + 100) crosses exactly one track
     * end per step.
     */
    private static final int DURATION = 5000;

    private Application app;
    private AudioService service;
    /**
     * Filled by the receiver registered in setUp, in arrival order, so a test can compare a whole
     * sequence such as "[Preparing, Stopped]".
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device's decoder: every track lasts DURATION ms and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // no cache service here: the tracks are assets
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));

        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(BROADCAST + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With only three actions in the filter, anything that is neither a state change
                // nor an error is a NOW_PLAYING_TEXT_CHANGED broadcast.
                if (intent.getAction().endsWith("STATE_CHANGED"))
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                else if (intent.getAction().endsWith("ERROR"))
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                else
                    texts.add(intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
            }
        }, filter);

        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        IBinder binder = created.onBind(new Intent("com.fenretro.sholawatupinipinoffline.audio.action.START",
                                                   null, app, AudioService.class));
        @SuppressWarnings("unchecked")
        AudioService bound = ((ServiceBinder<AudioService>) binder).serviceRef.get();
        service = bound;
    }

    /** The two-track playlist of screen Audio292986, as the screen builds it. */
    private Playlist twoTracks() {
        // The folder set here is what the unopenable-track test replaces to make opening fail.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "com.fenretro.sholawatupinipinoffline.Audio292986";
        expander.folder = "Audio292986/playlist_775141_245788_292986";
        return expander.fromResources(app, R.array.Audio292986_track_files, R.array.Audio292986_track_titles,
                                      R.array.Audio292986_track_descriptions, R.array.Audio292986_track_types)
                       .build();
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra; idling afterwards lets preparation
     * and its broadcasts run before send returns.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(Playlist.RepeatMode repeat, int trackIndex) {
        Playlist playlist = twoTracks();
        // The repeat mode is set before setPlaylist, so the service receives the playlist with its
        // mode already in place.
        playlist.repeatMode = repeat;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), trackIndex);
    }

    /** The screen's PLAYLIST_LOAD_INTENT: its playlist manager's LOAD. */
    private Intent loadIntent() {
        // Targets the manager by class name; the tests only check which action is started, and the
        // manager never runs.
        return new Intent(PREFIX + "action.LOAD").setClassName(app, "com.fenretro.sholawatupinipinoffline.Audio292986_PlaylistManager");
    }

    private void runFor(long millis) {
        // Moves the main looper's clock forward and runs every task due by then, which is how a
        // track's completion fires here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLastTrack() {
        play(Playlist.RepeatMode.OFF, 0);

        // Example: track 0 ends after 5000 ms, so at 5100 ms track 1 ("Sholawat 2.2") plays; at
        // 10200 ms it has ended too, and with OFF the service stops.
        runFor(DURATION + 100);
        assertEquals("Sholawat 2.2", title());
        assertTrue(service.isPlaying());

        runFor(DURATION + 100);
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAllWrapsToTheFirstTrack() {
        // Starting on the last track, ALL_TRACKS wraps back to index 0.
        play(Playlist.RepeatMode.ALL_TRACKS, 1);

        runFor(DURATION + 100);

        assertEquals("Sholawat 2.1", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        play(Playlist.RepeatMode.ONE_TRACK, 1);

        runFor(DURATION + 100);

        // With ONE_TRACK, the end of a track prepares the same track again, so the
        // Preparing/Playing pair appears twice.
        assertEquals("[Preparing, Playing, Preparing, Playing]", states.toString());
        assertEquals("Sholawat 2.2", title());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        Playlist playlist = twoTracks();
        // A folder with no such assets makes opening track 0 fail; the service is expected to stop
        // and send one error naming the track.
        playlist.folder = "no_such_folder";
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);

        assertEquals("[Preparing, Stopped]", states.toString());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("Sholawat 2.1"));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItThenPlaysTheTrack() {
        Playlist playlist = twoTracks();
        Intent load = loadIntent();
        // The service does not hold this playlist, so the intent carries its id, the manager
        // prefix, a title to show meanwhile and a PendingIntent that loads it.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 1);
        intent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX);
        intent.putExtra(EXTRA + "TITLE", "Sholawat 2.2");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));

        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the playlist arrives the service only prepares, shows the TITLE extra and starts
        // the manager's LOAD.
        assertEquals("[Preparing]", states.toString());
        assertEquals("[Sholawat 2.2]", texts.toString());
        assertEquals(PREFIX + "action.LOAD", shadowOf(app).getNextStartedService().getAction());

        // The static callback by which a loaded playlist reaches the service; afterwards it holds
        // that very instance at the requested index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Sholawat 2.2", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlaylistThatIsNotLoadedEndsTheWaitWithAnError() {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 0);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "com.fenretro.sholawatupinipinoffline.Audio292986");
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX);
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, loadIntent(), 0));
        // The broadcast below is sent before any idle, so the service's wait for it must already
        // be registered when onStartCommand returns.
        service.onStartCommand(intent, 0, 1);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Preparing, Stopped]", states.toString());
        assertEquals(1, errors.size());
    }

    @Test
    public void aLoadedCopyOfThePlaylistInPlayStaysOnThePlayingTrack() {
        // While index 1 plays, a separately built copy is loaded; the service is expected to
        // switch to the copy and carry over the index and the Playing state.
        play(Playlist.RepeatMode.OFF, 1);
        Playlist copy = twoTracks();

        AudioService.onPlaylistLoaded(copy);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);
    }
}
