package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
    private volatile String page;
    private String stream;
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
                calls.add(code);
            }
        });
        task.execute(stream);
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusPageIsParsedIntoMetadata() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,12,100,5,128,Artist - Rock &amp; Roll, Part 2</body></html>";
        run();
        assertEquals(1, calls.size());
        ShoutcastMetadata metadata = (ShoutcastMetadata) calls.get(0);
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Rock & Roll, Part 2", metadata.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageReportsTheStreamAndShowsEmptyMetadata() throws Exception {
        page = "<html><body>It works!</body></html>";
        run();
        assertEquals(3, calls.size());
        assertEquals(stream, calls.get(0));
        assertEquals(-1, calls.get(1));
        assertSame(ShoutcastMetadata.empty(), calls.get(2));
    }
}
