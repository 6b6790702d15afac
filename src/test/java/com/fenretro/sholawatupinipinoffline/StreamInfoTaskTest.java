/*
 * Serves a chosen HTML page from a local HttpServer and points StreamInfoTask at a stream URL on
 * the same port. The test then checks what the task's listener receives. setUp starts the server
 * and builds the URL, and tearDown stops it. Each test assigns page before calling run. run waits
 * for the background work and then drains the main looper, so listener callbacks are recorded in
 * calls before the assertions.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    /**
     * The server's handler thread reads this field, and the test thread writes it.
     */
    private volatile String page;
    private String stream;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the operating system pick a free port, and the URL is built from that port
        // afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, so metadata can arrive only if the task fetches that path on the
        // stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void run() throws Exception {
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onMetadata(ShoutcastMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                calls.add(html);
                // An error adds two entries, so exactly one entry in calls means one onMetadata
                // call and no error.
                calls.add(code);
            }
        });
        task.execute(stream);
        // get blocks until the background work ends, but the listener callback is posted to the
        // main looper and runs only when the looper is idled.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    /** The song title is the rest of the body: its commas stay, its entities are decoded. */
    @Test
    public void songTitleKeepsItsCommasAndDecodesEntities() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,12,100,5,128,Artist - Rock &amp; Roll, Part 2</body></html>";
        run();
        assertEquals(1, calls.size());
        // The body's first six comma-separated fields are dropped, the comma in the title is kept,
        // and &amp; becomes &.
        assertEquals("Artist - Rock & Roll, Part 2", ((ShoutcastMetadata) calls.get(0)).getSongTitle());
    }
}
