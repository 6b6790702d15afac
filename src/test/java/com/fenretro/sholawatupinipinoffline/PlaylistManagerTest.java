/*
 * Runs Audio292982_PlaylistManager as an IntentService under Robolectric and checks the local
 * broadcasts it sends and the JSON playlist file it writes under getFilesDir. The tests cover
 * expanding and saving followed by loading, a stale file that a plain LOAD rejects but
 * createLoadIntent accepts, a missing file, a file that is not JSON, and a CANCEL that arrives
 * before a queued load or expand runs. The manager's current playlist and status are static, read
 * through getCurrentPlaylist and readStatus, so tests set or clear them as needed.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio292982_playlist.json";
    private static final String FOLDER = "Audio292982/playlist_775141_245788_292982";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter lists all five manager broadcasts so each test sees every one, in order.
        for (String action : new String[] { Audio292982_PlaylistManager.BRDCST_PLAYLIST_LOADED,
                Audio292982_PlaylistManager.BRDCST_PLAYLIST_NOT_LOADED, Audio292982_PlaylistManager.BRDCST_PLAYLIST_EXPANDED,
                Audio292982_PlaylistManager.BRDCST_PLAYLIST_SAVED, Audio292982_PlaylistManager.BRDCST_ERROR })
            filter.addAction(action);
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts tagged CATEGORY_DEFAULT through too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent through the manager and returns the broadcasts it sent. */
    private List<Intent> handle(Intent intent) {
        // Returns the shared list itself, so a later handle call clears what an earlier caller
        // still holds.
        broadcasts.clear();
        // Creates the service, runs this one intent and destroys it; idling then delivers the
        // broadcasts it queued.
        Robolectric.buildIntentService(Audio292982_PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, Audio292982_PlaylistManager.class)
                .putExtra(Audio292982_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    /** What a screen does on PLAYLIST_NOT_LOADED: hand the manager an empty playlist and ask it to expand and save it. */
    private List<Intent> expandAndSave() {
        return handle(expandIntent());
    }

    private Intent expandIntent() {
        // A skeleton with folder and id but no items is set as the current playlist; the intent
        // then names the four resource arrays and asks for a save after expanding.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.folder = FOLDER;
        skeleton.id = "com.fenretro.sholawatupinipinoffline.Audio292982";
        Audio292982_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return intent(Audio292982_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio292982_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio292982_track_files)
                .putExtra(Audio292982_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio292982_track_titles)
                .putExtra(Audio292982_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio292982_track_descriptions)
                .putExtra(Audio292982_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio292982_track_types)
                .putExtra(Audio292982_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        // Expect EXPANDED then SAVED, and a file whose items array holds the three tracks.
        List<Intent> sent = expandAndSave();
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_SAVED, sent.get(1).getAction());
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(3, saved.getJSONArray("items").length());

        // Clearing the current playlist means getCurrentPlaylist afterwards can only return what
        // this LOAD produced.
        Audio292982_PlaylistManager.setCurrentPlaylist(null);
        sent = handle(intent(Audio292982_PlaylistManager.ACTION_LOAD));
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_LOADED, sent.get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio292982_PlaylistManager.readStatus(app));
        Playlist loaded = Audio292982_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.fenretro.sholawatupinipinoffline.Audio292982", sent.get(0).getStringExtra(
                Audio292982_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(FOLDER, loaded.folder);
        assertEquals(3, loaded.size());
        assertEquals("Sholawat 1.2", loaded.getItem(1).title);
        // An item's uri is the bare file name, and the item is an asset.
        assertEquals("track2.wav", loaded.getItemUri(1));
        assertTrue(loaded.getItem(1).isAsset());
    }

    @Test
    public void aStaleFileIsNotLoadedUnlessAnyAgeIsAccepted() throws Exception {
        expandAndSave();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp two days back (2 × 86,400,000 ms), so a plain LOAD reports
        // NOT_LOADED with status STALE.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

        List<Intent> sent = handle(intent(Audio292982_PlaylistManager.ACTION_LOAD));
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_NOT_LOADED, sent.get(0).getAction());
        assertEquals("STALE", sent.get(0).getStringExtra(Audio292982_PlaylistManager.EXTRA_STATUS));

        // The intent from createLoadIntent loads the same stale file.
        sent = handle(Audio292982_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_LOADED, sent.get(0).getAction());
    }

    @Test
    public void aMissingFileIsReportedNotFound() {
        // With no file written, exactly one broadcast is expected: NOT_LOADED with NOT_FOUND.
        List<Intent> sent = handle(intent(Audio292982_PlaylistManager.ACTION_LOAD));
        assertEquals(1, sent.size());
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_NOT_LOADED, sent.get(0).getAction());
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(Audio292982_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aFileThatIsNotAPlaylistIsReportedAsALoadError() throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

        List<Intent> sent = handle(intent(Audio292982_PlaylistManager.ACTION_LOAD));
        assertEquals(Audio292982_PlaylistManager.BRDCST_PLAYLIST_NOT_LOADED, sent.get(0).getAction());
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(Audio292982_PlaylistManager.EXTRA_STATUS));
        // The failure is both broadcast and kept as the readable status.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio292982_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelledManagerDropsTheLoad() throws Exception {
        expandAndSave();
        // The load is queued but not yet handled; a CANCEL delivered first makes the later
        // handleIntent report CANCELLED_LOADING as an error broadcast.
        IntentServiceController<Audio292982_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio292982_PlaylistManager.class, intent(Audio292982_PlaylistManager.ACTION_LOAD)).create();
        controller.get().onStartCommand(new Intent(Audio292982_PlaylistManager.ACTION_CANCEL), 0, 1);
        // Cleared after expandAndSave and the cancel, so only the queued load's broadcasts are
        // checked.
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Audio292982_PlaylistManager.BRDCST_ERROR, broadcasts.get(0).getAction());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(Audio292982_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void aCancelledManagerReportsOnlyTheCancelOfAnExpand() {
        IntentServiceController<Audio292982_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio292982_PlaylistManager.class, expandIntent()).create();
        controller.get().onStartCommand(new Intent(Audio292982_PlaylistManager.ACTION_CANCEL), 0, 1);
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast: a cancelled expand is expected to send neither EXPANDED nor
        // SAVED, and to record CANCELLED_EXPANDING as its status.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(Audio292982_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio292982_PlaylistManager.readStatus(app));
    }
}
