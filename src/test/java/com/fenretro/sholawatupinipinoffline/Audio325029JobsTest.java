package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the screen Audio325029, started by its own intent. */
public class Audio325029JobsTest extends ScreenJobsTest {
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio325029.class;
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Job 4: this screen hands its stream listener (TrackInfoTaskCallback) to the file task too, and its
     * setTrackInfo blanks artist, album and year: the dialog shows the item's own title and description,
     * never the file's tags.
     */
    @Override
    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        tagAsset(0, "The Artist", "The Album", "1999");
        launch();

        selectContextItem(0, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(tracks("titles")[0], dialogText(info, R.id.title_text));
        assertEquals(tracks("descriptions")[0], dialogText(info, R.id.description_text));
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text })
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    /** Job 4 for a live stream: the dialog shows the song and the status page of the stream's server. */
    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        launch();

        Dialog info = trackInfo(liveStream("<html><body>3,1,12,100,5,128,The Song</body></html>"));

        assertEquals("Radio\n\nThe Song", dialogText(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + "\n"
                + app.getString(R.string.metadata_current_listeners, 3, 5) + "\n"
                + app.getString(R.string.metadata_peak_listeners, 12) + "\n"
                + app.getString(R.string.metadata_max_listeners, 100) + "\n"
                + app.getString(R.string.metadata_bitrate, 128), dialogText(info, R.id.shoutcast_text));
    }

    /** A stream whose server gives no status page is remembered: the next track info does not ask it again. */
    @Test
    public void streamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        launch();
        AudioItem radio = liveStream("<html><body>It works!</body></html>");

        assertEquals("Radio", dialogText(trackInfo(radio), R.id.title_text));
        assertEquals("Radio", dialogText(trackInfo(radio), R.id.title_text));

        assertEquals(1, statusRequests.get());
    }

    /** An asset file that cannot be opened: the dialog still shows the item's own title and description. */
    @Test
    public void unreadableFileShowsTheItemsOwnText() {
        launch();

        Dialog info = trackInfo(new AudioItem("Lost", "Not bundled", "missing.wav", AudioItem.Type.ASSET));

        assertTrue(info.isShowing());
        assertEquals("Lost", dialogText(info, R.id.title_text));
        assertEquals("Not bundled", dialogText(info, R.id.description_text));
        assertNull(((Audio325029) screen).pendingTrackItem);
    }

    /** A live stream item whose server (on 127.0.0.1) answers its status page with this text. */
    private AudioItem liveStream(String statusPage) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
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

    /** What the screen's context menu item "Track info" does for a row holding this item. */
    @SuppressWarnings("deprecation")
    private Dialog trackInfo(AudioItem item) {
        ((Audio325029) screen).pendingTrackItem = item;
        screen.showDialog(3);
        idle();
        return ShadowDialog.getLatestDialog();
    }
}
