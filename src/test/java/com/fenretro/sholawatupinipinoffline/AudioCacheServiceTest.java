package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The index file written in the app's files directory; readIndex reads it back through
     * openFileInput.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix for the extra keys that the test names only by string ("AUTOPLAY",
     * "AUTOPLAY_INTENT").
     */
    private static final String EXTRA = "com.fenretro.sholawatupinipinoffline.extra.";

    private Application app;
    private HttpServer server;
    private byte[] track;
    /**
     * Written on the server's threads and read on the test thread, hence a CopyOnWriteArrayList
     * here and volatile on bytesServed.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile long bytesServed;
    /**
     * The /slow.mp3 handler waits on it; the cancel test counts it down after cancelling, and
     * tearDown does too, so no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // the screens' part: AndromoActivity.onCreate gives NetworkState the context
        NetworkState.init(app);
        // 6 * 1024 * 1024 = 6291456 bytes, so the stall at 2.5 MB falls in the middle of the file.
        track = new byte[6 * 1024 * 1024];
        // Each byte depends on its position, so a resume that appends at the wrong offset fails
        // assertArrayEquals.
        for (int i = 0; i < track.length; i++)
            track[i] = (byte) (i * 31);
        // Port 0 lets the OS pick a free port; url() reads it back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the track, with ranges
        server.createContext("/track.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (range != null) {
                ranges.add(range);
                // Only the open-ended form is parsed: "bytes=1000-" gives substring(6, 10), which
                // is "1000".
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            }
            // A range starting at or past the end, such as a partial file that already holds the
            // whole track, gets 416 with no body (length -1).
            if (from >= track.length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            // Counts only what is sent, so the resume test can check that just the missing tail of
            // 6291456 - 1000 bytes went out.
            bytesServed += track.length - from;
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(range != null ? 206 : 200, track.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track, from, track.length - from);
            }
        });
        // the track, which stalls after 2.5 MB until the test lets it go on
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 5 * 512 * 1024 = 2621440 bytes, 2.5 MB, before the stall.
                out.write(track, 0, 5 * 512 * 1024);
                // Waits at most 10 seconds, so a test that never releases the latch cannot hang
                // this handler thread for good.
                release.await(10, TimeUnit.SECONDS);
                out.write(track, 5 * 512 * 1024, track.length - 5 * 512 * 1024);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // an html page where the track should be
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>Not here</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // Only created: each test drives the service with its own intents or direct calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Destroys the service first, then releases a stalled handler, then stops the server with
        // no delay.
        controller.destroy();
        release.countDown();
        server.stop(0);
        // the indexes in memory outlive a service, as in a process
        for (String name : new String[] {CACHE, "other_cache.dat", "Audio292982_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadIntentCachesTheTrackFiresAutoplayAndDeleteRemovesIt() throws Exception {
        openCache(CACHE);
        String url = url("/track.mp3");
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(AudioCacheService.DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay)).startCommand(0, 1);
        // Runs the download service synchronously, so the file and the index are complete before
        // the assertions.
        runStartedServices();

        File file = new File(service.getFilePath(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(file.getPath().startsWith(service.cacheIndex.getDirectory()));
        assertTrue(readIndex(CACHE).isCached(url));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // asked again, the track is already in the cache: no download notification stays
        controller.withIntent(new Intent(AudioCacheService.DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 2);
        // A second DOWNLOAD of a track that is already cached must leave the foreground state
        // stopped.
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(new Intent(AudioCacheService.DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 3);
        // The delete finishes off the test thread, so the test polls until the track is no longer
        // cached.
        waitFor(() -> !service.isCached(url));
        assertFalse(file.exists());
    }

    @Test
    public void anInterruptedDownloadIsResumedFromItsPartialFile() throws Exception {
        openCache(CACHE);
        String url = url("/track.mp3");
        File partFile = writePartialFile(url, 1000);
        service.downloadItem(url);
        runStartedServices();

        // Exactly one ranged request, starting at the 1000 bytes the partial file already holds.
        assertEquals(List.of("bytes=1000-"), ranges);
        assertEquals(track.length - 1000, bytesServed);
        assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertFalse(partFile.exists());
    }

    @Test
    public void aPartialFileWithNothingLeftToFetchIsTheTrack() throws Exception {
        // left by a download cancelled at its last chunk: the server answers 416
        openCache(CACHE);
        String url = url("/track.mp3");
        // A partial file holding the whole track makes the server answer 416, and the test expects
        // that to count as a finished download.
        writePartialFile(url, track.length);
        service.downloadItem(url);
        runStartedServices();

        assertTrue(service.isCached(url));
        assertArrayEquals(track, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        List<String> ends = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_ACTION_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ACTION_DOWNLOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        openCache(CACHE);
        String url = url("/slow.mp3");
        service.downloadItem(url);
        // FileDownloader works on its own thread, as on a device
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(nextStartedService(), 0, 1);
        // Waits until the transfer has begun before cancelling.
        waitFor(() -> service.cacheIndex.getState(url) == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        // The cancel intent reaches the same downloader that is still busy with the stalled
        // transfer.
        downloader.get().onStartCommand(nextStartedService(), 0, 2);
        // the system destroys the service that stopped itself
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the stalled handler write the rest, so the download thread's read returns and the
        // download ends.
        release.countDown();
        // one CANCELLED at once, one when the download ends
        waitFor(() -> ends.size() == 2);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        // Both broadcasts are CANCELLED and none is DOWNLOADED.
        assertEquals(List.of(FileDownloader.BROADCAST_ACTION_CANCELLED, FileDownloader.BROADCAST_ACTION_CANCELLED), ends);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.cacheIndex.createFilePath(url)).exists());
    }

    @Test
    public void aPageInsteadOfTheTrackIsAnError() throws Exception {
        openCache(CACHE);
        // The server sends text/html with status 200, so only the content type tells it apart from
        // a track.
        String url = url("/page.mp3");
        service.downloadItem(url);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.cacheIndex.createFilePath(url)).exists());
    }

    @Test
    public void theIndexIsSavedAndLoadedAgainOnRestart() {
        openCache(CACHE);
        service.setItemProgress(url("/a.mp3"), 1234);
        service.setItemStatus(url("/b.mp3"), CacheItem.CacheState.DOWNLOADING);
        // Running the started services after destroy lets any work that destroy started finish
        // before the in-memory maps are cleared.
        controller.destroy();
        runStartedServices();
        // a new process: nothing in memory
        AudioCacheService.putCacheMap(CACHE, null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        openCache(CACHE);

        assertEquals(1234, service.getCacheItem(url("/a.mp3")).progress);
        // a download that did not finish comes back queued, to be resumed
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url("/b.mp3")).state);
    }

    @Test
    public void mergeAndDeleteCacheKeepsTheOldDownloadsAndDeletesTheOldIndex() throws Exception {
        String url = url("/a.mp3");
        // Builds an old-style index holding one saved entry and writes it to its own file, as a
        // screen's earlier per-screen cache would be.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(url, old.createFilePath(url));
        old.setSaved(url, true);
        try (FileOutputStream out = app.openFileOutput("Audio292982_cache.dat", Context.MODE_PRIVATE)) {
            old.write(out);
        }
        // CACHE is opened first, so the merge goes into the current index.
        openCache(CACHE);
        // the screen stores the position of the same track before the merge
        service.setItemProgress(url, 10);
        service.mergeAndDeleteCache("Audio292982_cache.dat");
        runStartedServices();
        // The old index file is deleted off the test thread, so the test polls for it.
        waitFor(() -> !app.getFileStreamPath("Audio292982_cache.dat").exists());

        assertTrue(service.isCached(url));
        // The merged entry keeps the old index's file path, even though the screen had already
        // stored a position for the same url.
        assertEquals(old.getFilePath(url), service.getFilePath(url));
    }

    @Test
    public void aDownloadEndingAfterTheCacheChangedLandsInItsOwnIndex() throws Exception {
        openCache("other_cache.dat");
        String url = url("/track.mp3");
        service.downloadItem(url);
        // The download intent is taken but not yet run, so the cache switches to CACHE before the
        // download ends.
        Intent download = nextStartedService();
        service.changeCache(CACHE);
        runStartedServices();
        // Runs the held download by hand, after the switch.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
        runStartedServices();

        // The entry lands in other_cache.dat, the cache that was open when the download was asked
        // for.
        assertTrue(readIndex("other_cache.dat").isCached(url));
        assertFalse(service.isCached(url));
    }

    /** Opens a cache as the screens do when bound, and lets its load end. */
    private void openCache(String name) {
        service.changeCache(name);
        // Loading the index runs as a started service, which this call runs to its end.
        runStartedServices();
    }

    /** The file that an interrupted download of the url left, with the first bytes of the track. */
    private File writePartialFile(String url, int length) throws IOException {
        // The ".part" suffix on the cache path is where the test expects the service to find an
        // interrupted download; mkdirs because the cache directory may not exist yet.
        File partFile = new File(service.cacheIndex.createFilePath(url) + ".part");
        partFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partFile)) {
            out.write(track, 0, length);
        }
        return partFile;
    }

    private AudioCacheMap readIndex(String name) throws IOException {
        try (FileInputStream in = app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    private Intent nextStartedService() {
        // Idling the main looper first lets startService calls posted there be recorded before the
        // next one is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** The system's part: runs each IntentService that was started, in turn, with the broadcasts it sends. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = nextStartedService()) != null) {
            try {
                Class<? extends IntentService> type =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                // handleIntent runs on the test thread; services it starts are picked up by the
                // next turn of the loop.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work and the broadcasts it sends run until the condition holds (10 s at most). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so
        // broadcasts posted from background threads get delivered.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a timeout fails the test rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
