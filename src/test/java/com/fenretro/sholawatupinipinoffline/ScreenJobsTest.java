package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of a screen, tried as a user would, through the screen as
 * its launcher entry starts it. A subclass names the screen (screenClass()) and overrides a test only where
 * its screen's own code differs. The test plays the host's part: the device's decoder (media info for
 * Robolectric's MediaPlayer), the OS binding and starting the services, the user's answers to dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
    protected static final String PACKAGE = "com.fenretro.sholawatupinipinoffline";
    /** Every track lasts this long (ms) on the test's decoder. */
    protected static final int DURATION = 5000;

    protected Application app;
    /** The one AudioService, as the OS creates it for the screen's bindService. */
    protected AudioService service;
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    private final PausedExecutorService background = new PausedExecutorService();
    private int startId;
    /** A live stream's server on 127.0.0.1 (liveStream), and how often its status page was asked for. */
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    /** The screen under test. */
    protected abstract Class<? extends Activity> screenClass();

    /** The ten screens: each is a launcher entry of its own. */
    private static final List<String> SCREENS = Arrays.asList("Audio292982", "Audio292986", "Audio292989",
            "Audio292991", "Audio293002", "Audio293007", "Audio293012", "Audio325027", "Audio325028", "Audio325029");

    /**
     * The intent the screen is started with, as the phone's launcher starts it: its own MAIN/LAUNCHER
     * entry, resolved from the manifest through the PackageManager, which lists one entry for each screen.
     */
    protected Intent startIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo found : app.getPackageManager().queryIntentActivities(main, 0))
            entries.add(found.activityInfo.name.substring(PACKAGE.length() + 1));
        entries.sort(null);
        // Sorted, the launcher entries must be exactly the ten screens. A missing or extra entry
        // fails every test here.
        assertEquals(SCREENS, entries);
        // The copy keeps the MAIN action, the LAUNCHER category and the package, and only the
        // class is set.
        return new Intent(main).setClassName(app, screenClass().getName());
    }

    /**
     * Whether the screen's track info dialog shows the tags the decoder reads from an asset file
     * (artist, album, year). A screen whose code shows only the item's own title and description says false.
     */
    protected boolean showsFileTags() {
        return true;
    }

    /**
     * What the screen tells the user when its progress dialog is prepared with no lookup pending: the
     * toast that track info could not be had.
     */
    protected void assertToldTheLookupFailed() {
        assertEquals(app.getString(R.string.unable_to_get_track_info), latestToast());
    }

    /**
     * The title tag that the device's decoder reads from the tagged asset file (trackInfoShowsTheFileTags):
     * none, and the dialog shows the item's own title. A screen that shows the file's title tag in place
     * of the item's gives one.
     */
    protected String titleTag() {
        return null;
    }

    /**
     * What the screen shows when the user asks for track info of an item whose asset file cannot be
     * opened (shown: the dialog on top afterwards): the track info dialog with the item's own text.
     */
    protected void assertShowsAnUnreadableFile(Dialog shown, AudioItem item) {
        assertTrue(shown.isShowing());
        assertEquals(item.title, dialogText(shown, R.id.title_text));
        assertEquals(item.description, dialogText(shown, R.id.description_text));
        assertEquals(View.GONE, shown.findViewById(R.id.artist_text).getVisibility());
    }

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        registerDecoder();
        // AsyncTasks (track info) run on a background executor that idle() drains.
        ShadowPausedAsyncTask.overrideExecutor(background);
        service = bindAudioService(app);
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    // ---- the host's part (helpers for subclasses) ----

    /** The device's decoder: every data source is a playable track of DURATION ms. */
    protected static void registerDecoder() {
        // Every track lasts DURATION ms and needs no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    /**
     * Creates AudioService and answers the screens' bindService (action START or PLAY) with it, as the
     * OS would. The cache service it binds itself is declared unbindable (the tracks are assets).
     */
    protected static AudioService bindAudioService(Application app) {
        // The cache service's bind fails, and the screens go on without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        ComponentName name = new ComponentName(app, AudioService.class);
        // One binder answers both the START and the PLAY binds, so every bind reaches this single
        // instance.
        IBinder binder = audioService.onBind(new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class));
        for (String action : new String[] { "START", "PLAY" }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PACKAGE + ".audio.action." + action, null, app, AudioService.class), name, binder);
        }
        return audioService;
    }

    /** Starts the screen (create, start, resume, visible) and lets it bind and lay out its list. */
    protected Activity launch() {
        controller = Robolectric.buildActivity(screenClass(), startIntent()).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** The user leaves: the screen is paused, stopped and destroyed. */
    protected void close() {
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Runs what is due: the main looper, background tasks, and the services the app started (the OS
     * runs them): AudioService's onStartCommand, and an IntentService's onHandleIntent.
     */
    protected void idle() {
        // The passes go on until one finds no background work and no started service. A service
        // may post to the looper, and a looper task may start a service or queue work, so one pass
        // is not enough.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                runService(intent);
            }
        }
    }

    private void runService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // startId counts up from 1 with each start, as the OS numbers them.
            service.onStartCommand(intent, 0, ++startId);
            return;
        }
        // other services (AudioCacheService: the tracks are assets) are not run
        try {
            Class<?> type = Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> intentService = (Class<? extends IntentService>) type;
                // Created, handled and destroyed in one go, as an IntentService lives for a single
                // intent.
                Robolectric.buildIntentService(intentService, intent).create().handleIntent().destroy();
            }
        } catch (ClassNotFoundException e) {
            // A started service whose class does not exist fails the test.
            throw new AssertionError(name, e);
        }
    }

    /** Lets the given time pass (playback goes on), then runs what is due. */
    protected void runFor(long millis) {
        // Moves the looper's clock ahead, which the shadow player's position follows: runFor(2000)
        // after a tap leaves the track at about 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    // ---- what the user sees and does ----

    /** The screen's own string array AudioNNNNNN_track_&lt;what&gt; (titles, descriptions, files, types). */
    protected String[] tracks(String what) {
        int id = app.getResources().getIdentifier(screenClass().getSimpleName() + "_track_" + what, "array", PACKAGE);
        return app.getResources().getStringArray(id);
    }

    protected RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    protected View row(int position) {
        // Only laid-out rows have a holder. A position that was never laid out gives null, and
        // this line then throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    protected List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    /** The rows that show the now-playing mark. */
    protected List<Integer> markedRows() {
        List<Integer> marked = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (row(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE)
                marked.add(i);
        }
        return marked;
    }

    protected void tapRow(int position) {
        row(position).performClick();
        idle();
    }

    protected void click(int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }

    protected String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    protected boolean visible(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The options menu as the action bar builds it: the screen's onCreateOptionsMenu and onPrepareOptionsMenu. */
    protected Menu optionsMenu() {
        // Built afresh on each call, so the checked states read now reflect the screen's current
        // state.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The user picks an options menu item (also one inside a submenu). */
    protected void selectOption(int itemId) {
        MenuItem item = optionsMenu().findItem(itemId);
        // The failure message names the item's resource entry, not its number.
        assertNotNull("no menu item " + app.getResources().getResourceEntryName(itemId), item);
        screen.onOptionsItemSelected(item);
        idle();
    }

    /** The user long-presses a row: the titles of the context menu that opens. */
    protected List<String> contextMenu(int position) {
        assertTrue(row(position).performLongClick());
        idle();
        // The context menu shows as a framework AlertDialog whose list entries are the MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        return titles;
    }

    /** The user long-presses a row and picks the context menu item with this title. */
    protected void selectContextItem(int position, int titleId) {
        // Items are found by their shown title, so the string resource must match the menu's text.
        int index = contextMenu(position).indexOf(app.getString(titleId));
        assertTrue("no context menu item " + app.getString(titleId), index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    /** The user answers the dialog on top (v7 or framework AlertDialog) with a button. */
    protected void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The v7 AlertDialog is no subclass of the framework one, so each kind needs its own cast.
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    protected String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user touches the seek bar at this fraction of its width. */
    protected void touch(View view, float fraction) {
        // With fraction 0.6 on a 1000 px bar, the touch lands at x = 600, at mid height.
        float x = view.getWidth() * fraction;
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down event at the same point, a tap with no drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The asset folder of the screen's tracks. */
    protected String assetFolder() {
        String name = screenClass().getSimpleName();
        // For Audio292982 this gives "Audio292982/playlist_775141_245788_292982".
        return name + "/playlist_775141_245788_" + name.substring("Audio".length());
    }

    /** The device's decoder reads these tags from the screen's asset track at this position. */
    protected void tagAsset(int position, String artist, String album, String year) throws Exception {
        // an asset's descriptor is the app's package file at the asset's offset: the offset names the file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor file = app.getAssets().openFd(assetFolder() + "/" + tracks("files")[position])) {
            // The key is built from the same descriptor, offset and length the screen gets from
            // openFd. With the transform above, its own retriever finds these tags.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
            // A title tag is added only when the subclass gives one. Otherwise the item's own
            // title must show.
            if (titleTag() != null)
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, titleTag());
        }
    }

    protected static String dialogText(Dialog dialog, int viewId) {
        TextView view = (TextView) dialog.findViewById(viewId);
        // A hidden view fails here, so the returned text is always what the user sees.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /** The text of the next activity the screen started: its ACTION_SEND (share). */
    protected String sharedText() {
        // Each call takes the next started activity, so two calls read two shares in the order
        // they were sent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The user's choice on the system's "modify system settings" screen (Settings.System.canWrite). */
    protected void allowWriteSettings(boolean allowed) {
        // Settings.System.canWrite reads this app op: MODE_ALLOWED grants it and MODE_ERRORED
        // denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                         allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The action bar shows the Up arrow. */
    protected boolean upShown() {
        ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
        return (bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /**
     * A live stream item whose server, started on 127.0.0.1, answers its status page (/7.html) with
     * this text.
     */
    protected AudioItem liveStream(String statusPage) throws IOException {
        // Port 0 lets the system pick a free port, and the server listens on loopback only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before the answer, so a request that fails while writing is still counted.
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        return new AudioItem("Radio", "", uri, AudioItem.Type.STREAM);
    }

    /**
     * Starts the screen as it finds the app after an earlier visit whose playlist held this item: the
     * bound AudioService holds the screen's playlist (same id, the screen's class name), and the screen
     * adopts it when it connects, so the item is row 0.
     */
    protected void launchWith(AudioItem item) {
        // The playlist id must equal the screen's class name, or the screen does not adopt it and
        // row 0 is not the item.
        service.setPlaylist(new Playlist.PlaylistExpander(screenClass().getName(), assetFolder())
                .expand(new String[] { item.uri }, new String[] { item.title },
                        new String[] { item.description }, new String[] { item.type.name() })
                .build());
        launch();
    }

    /** The user picks "Track info" in the context menu of the row that shows this item: the dialog that shows. */
    protected Dialog trackInfo(AudioItem item) {
        // Takes the first row with this title. Titles are assumed unique in the list.
        int position = rowTitles().indexOf(item.title);
        assertTrue("no row shows " + item.title, position >= 0);
        selectContextItem(position, R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    // ---- the jobs ----

    /** The screen lists its own tracks. */
    @Test
    public void listsItsTracks() {
        launch();

        assertEquals(Arrays.asList(tracks("titles")), rowTitles());
        assertEquals(Arrays.asList(), markedRows());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    /** Jobs 1 and 2: tapping a row plays that track: title, times and the row's mark follow, play turns to pause. */
    @Test
    public void tappingARowPlaysIt() {
        launch();

        tapRow(1);
        runFor(2000);

        assertTrue(service.isPlaying());
        assertEquals(tracks("titles")[1], service.getNowPlayingText());
        assertEquals(tracks("titles")[1], text(R.id.track_title));
        // A 5000 ms track shows "0:05", and 2000 ms of playback shows "0:02".
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertFalse(visible(R.id.play));
        assertTrue(visible(R.id.pause));
        assertEquals(Arrays.asList(1), markedRows());
    }

    /** Pause keeps the track and its position; play resumes it. */
    @Test
    public void pauseAndResume() {
        launch();
        tapRow(0);
        runFor(2000);

        click(R.id.pause);
        int position = service.getCurrentPosition();
        runFor(1000);
        assertTrue(service.isPaused());
        assertEquals(position, service.getCurrentPosition());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(Arrays.asList(0), markedRows());

        click(R.id.play);
        runFor(1000);
        assertTrue(service.isPlaying());
        assertEquals(tracks("titles")[0], service.getNowPlayingText());
        // At least 1000 ms past the paused position. Had play restarted the track, the position
        // would be below this.
        assertTrue(service.getCurrentPosition() >= position + 1000);   // on from where it was paused
        assertTrue(visible(R.id.pause));
    }

    /** Next and previous play the neighbouring tracks. */
    @Test
    public void nextAndPrevious() {
        launch();
        tapRow(0);

        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(tracks("titles")[1], text(R.id.track_title));
        assertEquals(Arrays.asList(1), markedRows());

        click(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals(tracks("titles")[0], text(R.id.track_title));
        assertEquals(Arrays.asList(0), markedRows());
    }

    /** The user drags the seek bar: playback goes there and the time follows. */
    @Test
    public void seekBarMovesPlayback() {
        launch();
        tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);

        touch(bar, 0.6f);

        int position = bar.getProgress();
        // A touch at 0.6 of a 5000 ms track lands near 3000 ms. The looser bound allows for the
        // bar's padding.
        assertTrue(position > 2000);
        assertEquals(position, service.getCurrentPosition());
        assertEquals(TimeFormat.format(position), text(R.id.time_current));
    }

    /** Stop from the options menu. */
    @Test
    public void stopFromTheMenu() {
        launch();
        tapRow(0);
        runFor(1000);

        selectOption(R.id.stop);

        assertTrue(service.isStopped());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(Arrays.asList(), markedRows());
    }

    /** Shuffle and repeat chosen in the menu reach the player and are still chosen after a restart. */
    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() {
        launch();

        selectOption(R.id.shuffle_mode_on);
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        close();
        launch();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** The indicator buttons switch shuffle on and repeat to the current track. */
    @Test
    public void indicatorButtonsSwitchTheModes() {
        launch();

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_on), latestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(app.getString(R.string.repeating_current_song), latestToast());
    }

    /**
     * Track info of an asset track shows the tags the device's decoder reads (where the screen's
     * code shows them, showsFileTags()), and the item's own text.
     */
    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        tagAsset(0, "The Artist", "The Album", "1999");
        launch();

        selectContextItem(0, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // A subclass with a title tag expects the tag, and the others expect the item's title.
        assertEquals(titleTag() != null ? titleTag() : tracks("titles")[0], dialogText(info, R.id.title_text));
        assertEquals(tracks("descriptions")[0], dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        if (showsFileTags()) {
            assertEquals("The Artist", dialogText(info, R.id.artist_text));
            assertEquals("The Album", dialogText(info, R.id.album_text));
            assertEquals("1999", dialogText(info, R.id.year_text));
        } else {
            for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text })
                assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    /** For a live stream: the dialog shows the song and the status page of the stream's server. */
    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // From the expected text: 3 and 5 fill the current listeners, 12 the peak, 100 the
        // maximum, 128 the bitrate, and the last field is the song.
        AudioItem radio = liveStream("<html><body>3,1,12,100,5,128,The Song</body></html>");
        launchWith(radio);

        Dialog info = trackInfo(radio);

        assertEquals("Radio\n\nThe Song", dialogText(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + "\n"
                + app.getString(R.string.metadata_current_listeners, 3, 5) + "\n"
                + app.getString(R.string.metadata_peak_listeners, 12) + "\n"
                + app.getString(R.string.metadata_max_listeners, 100) + "\n"
                + app.getString(R.string.metadata_bitrate, 128), dialogText(info, R.id.shoutcast_text));
    }

    /**
     * A stream whose server gives no status page: the dialog shows the item's own title, and the screen
     * remembers such a stream, so that it does not ask its server again.
     */
    @Test
    public void streamWithoutAStatusPageShowsItsTitle() throws Exception {
        AudioItem radio = liveStream("<html><body>It works!</body></html>");
        launchWith(radio);

        assertEquals("Radio", dialogText(trackInfo(radio), R.id.title_text));
        assertEquals("Radio", dialogText(trackInfo(radio), R.id.title_text));

        // Two lookups make only one request, because the second answer comes from the screen's
        // memory of the stream.
        assertEquals(1, statusRequests.get());
    }

    /**
     * Track info that the user cancels before its lookup is sent: when the system shows the progress
     * dialog (3) again, as it does for a recreated screen's dialogs, the screen has no lookup pending; it
     * removes the dialog and tells the user (assertToldTheLookupFailed), and no server is asked.
     */
    @Test
    public void lookupCancelledBeforeItIsSent() throws Exception {
        AudioItem radio = liveStream("<html><body>3,1,12,100,5,128,The Song</body></html>");
        launchWith(radio);
        int index = contextMenu(0).indexOf(app.getString(R.string.audio_context_menu_track_info));

        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        // Background work is not run, so the lookup stays unsent while the dialog is cancelled.
        shadowOf(Looper.getMainLooper()).idle();   // the main thread only: the lookup is not sent yet
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Dialog id 3 is the screen's progress dialog, shown again as the system does for a
        // recreated screen.
        screen.showDialog(3);
        idle();

        assertToldTheLookupFailed();
        assertEquals(0, statusRequests.get());
    }

    /**
     * The screen is recreated (rotated) while the track info of a file is being read, and its playlist
     * manager is still loading, so the new screen has no playlist yet: when the system shows the progress
     * dialog (3) again, the screen reads the file from its own folder and shows its tags.
     */
    @Test
    public void trackInfoRestoredWhileThePlaylistStillLoads() throws Exception {
        tagAsset(0, "The Artist", "The Album", "1999");
        launch();
        int index = contextMenu(0).indexOf(app.getString(R.string.audio_context_menu_track_info));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();   // the main thread only: the file is not read yet
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        String manager = PACKAGE + "." + screenClass().getSimpleName() + ".PlaylistManager";
        // Both preference names are marked LOADING, so the new screen finds its playlist still
        // loading under either name.
        for (String prefs : new String[] { manager, manager + "." })
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();

        // The screen is restored from the saved state but not resumed, as after a rotation before
        // its dialogs are shown again.
        controller = Robolectric.buildActivity(screenClass(), startIntent()).create(state).start().restoreInstanceState(state);
        screen = controller.get();
        screen.showDialog(3);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titleTag() != null ? titleTag() : tracks("titles")[0], dialogText(info, R.id.title_text));
        if (showsFileTags())
            assertEquals("The Artist", dialogText(info, R.id.artist_text));
    }

    /**
     * Track info of an item whose asset file cannot be opened: the screen removes its progress dialog (3),
     * answers its own way (assertShowsAnUnreadableFile), and leaves no fetch pending.
     */
    @Test
    public void trackInfoOfAnUnreadableFile() {
        AudioItem lost = new AudioItem("Lost", "Not bundled", "missing.wav", AudioItem.Type.ASSET);
        launchWith(lost);

        assertShowsAnUnreadableFile(trackInfo(lost), lost);
        // The progress dialog is removed, not merely hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        Bundle state = new Bundle();   // a recreated screen would fetch a pending item again
        controller.saveInstanceState(state);
        // "GettingTrackInfo" holds a pending item in the saved state, and its absence means no
        // fetch would be redone.
        assertFalse(state.containsKey("GettingTrackInfo"));
    }

    /**
     * Set a track as notification sound: the user allows the app to modify system settings and
     * to write to storage, then SetRingtoneService makes the track the default notification sound.
     */
    @Test
    public void setAsNotificationSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Denied at first, so the screen has to send the user to the system's settings screen.
        allowWriteSettings(false);
        launch();

        selectContextItem(1, R.string.audio_context_menu_notification_sound);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // the system's "modify system settings" screen: the user allows it
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // The result reaches the screen only after the user allowed it, as on a device.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // the storage permission request: the user grants it
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The grant is delivered by hand, since no system dialog answers the request.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                          new int[] { PackageManager.PERMISSION_GRANTED });
        idle();

        // The default notification sound must point at a media entry whose title is row 1's track.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        try (Cursor entry = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(tracks("titles")[1], entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
    }

    /** Share a row from its context menu, and the playing track from the share action. */
    @Test
    public void shareSendsListeningTo() {
        launch();

        selectContextItem(1, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, tracks("titles")[1]), sharedText());

        tapRow(0);
        selectOption(R.id.share);
        assertEquals(app.getString(R.string.listening_to, tracks("titles")[0]), sharedText());
    }

    /** "go to current track" in the menu: the screens' code only says that no track is current. */
    @Test
    public void goToCurrentTrack() {
        launch();
        tapRow(1);

        selectOption(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), latestToast());
    }

    /** A playlist of bundled assets cannot be expanded: the menu offers no refresh. */
    @Test
    public void noRefreshForAFixedPlaylist() {
        launch();

        assertNull(optionsMenu().findItem(R.id.refresh));
        assertNotNull(optionsMenu().findItem(R.id.stop));
    }

    /** Up (the action bar's home) goes to the parent screen, Audio292982. */
    @Test
    public void upGoesToTheParentScreen() {
        launch();
        assertTrue(upShown());

        // The action bar's home item, as a tap on the Up arrow sends it.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio292982.class.getName(), up.getComponent().getClassName());
        // Up also finishes this screen, so it does not stay under its parent.
        assertTrue(screen.isFinishing());
    }

    /** Playback goes on in AudioService when the screen is closed, and its notification controls it. */
    @Test
    public void playbackGoesOnWhenTheScreenCloses() throws Exception {
        launch();
        tapRow(0);

        close();
        runFor(2000);
        assertTrue(service.isPlaying());
        // The position keeps growing after close, so the service plays without a screen.
        assertTrue(service.getCurrentPosition() >= 2000);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(tracks("titles")[0], notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the PendingIntent starts AudioService, which idle() then runs through
        // onStartCommand.
        notification.actions[1].actionIntent.send();   // the notification's pause button
        idle();
        assertTrue(service.isPaused());
    }
}
