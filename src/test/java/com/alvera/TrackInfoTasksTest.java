/*
 * Checks FetchDescriptionTask, which fetches a stream host's status page and turns it into a
 * ShoutcastInfo, and checks ShoutcastInfo.parse on raw status text. The task's background work
 * goes to a paused executor, so each fetch is run explicitly. Failures report the URL with a
 * negative code through onError and still deliver the shared empty info.
 */
package com.alvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvera.stubs.StubHostServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private final PausedExecutorService background = new PausedExecutorService();
    private final List<String> errors = new ArrayList<>();
    private final List<ShoutcastInfo> results = new ArrayList<>();

    @Before
    public void setUp() {
        // AsyncTask work now waits in background until runAll, instead of running on its own.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private void fetchStatus(String streamUrl) {
        new FetchDescriptionTask(new FetchDescriptionTask.Listener() {
            @Override
            public void onInfoReceived(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String url, int code) {
                errors.add(url + " " + code);
            }
        }).execute(streamUrl);
        // This order matters: runAll performs the fetch, and only the idle that follows runs the
        // listener callbacks on the main looper.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsHost() {
        StubHostServer.start();
        fetchStatus("http://localhost:8707/stream");
        assertEquals(List.of(), errors);
        ShoutcastInfo info = results.get(0);
        assertEquals(1, info.status);
        assertEquals(32, info.maxListeners);
        assertEquals("stream.wav", info.getSongTitle());
    }

    @Test
    public void titleKeepsItsCommasAndLosesItsEntities() {
        // Bitrate 128 is the sixth field. Everything after the sixth comma is the title, so the
        // comma in "Tom & Jerry, Live" stays and &amp; is decoded.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,5,32,2,128,Tom &amp; Jerry, Live</body></html>");
        assertEquals(128, info.bitrate);
        assertEquals("Tom & Jerry, Live", info.getSongTitle());
    }

    @Test
    public void anUnreachableHostGivesMinusOneThenTheEmptyInfo() {
        // Nothing listens on port 1, so the connection fails with -1, and the empty info still
        // arrives afterwards as the same shared instance.
        fetchStatus("http://localhost:1/stream");
        assertEquals(List.of("http://localhost:1/stream -1"), errors);
        assertSame(ShoutcastInfo.empty(), results.get(0));
    }

    @Test
    public void aWebPageInPlaceOfTheStatusGivesMinusThree() throws Exception {
        // A web host that is no Shoutcast server answers /7.html with an ordinary page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Port 0 gives a free port, and every path answers 200 with an ordinary page.
        web.createContext("/", ex -> {
            byte[] page = "<html><body>An HTML page, not audio.</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String url = "http://localhost:" + web.getAddress().getPort() + "/radio";
        try {
            fetchStatus(url);
        } finally {
            // Stopped in finally, so the port is released even if the fetch throws.
            web.stop(0);
        }
        assertEquals(List.of(url + " -3"), errors);
        assertSame(ShoutcastInfo.empty(), results.get(0));
        // Three fields are too few for a status line, so parse gives null.
        assertNull(ShoutcastInfo.parse("12,1,30"));
    }
}
