package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The jobs of the screen Audio292989, started by its own intent. */
public class Audio292989JobsTest extends ScreenJobsTest {
    private HttpServer server;

    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio292989.class;
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Job 4 on this screen: its one track info listener (a StreamInfoTask.DownloadListener) takes a
     * file's result as empty stream metadata, so the dialog shows the item's own title and description.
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
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Job 4 for a live stream: the dialog shows the song and the status page of the stream's server. */
    @Test
    @SuppressWarnings("deprecation")
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,12,100,5,128,The Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        launch();

        // what the context menu's "Track info" does for a row holding a live stream
        ((Audio292989) screen).pendingTrackItem = new AudioItem("Radio", "",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", AudioItem.Type.STREAM);
        screen.showDialog(3);
        idle();

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nThe Song", dialogText(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + "\n"
                + app.getString(R.string.metadata_current_listeners, 3, 5) + "\n"
                + app.getString(R.string.metadata_peak_listeners, 12) + "\n"
                + app.getString(R.string.metadata_max_listeners, 100) + "\n"
                + app.getString(R.string.metadata_bitrate, 128), dialogText(info, R.id.shoutcast_text));
    }
}
