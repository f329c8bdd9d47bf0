/*
 * Tests the FileDownloader service end to end through Android intents, against a local HTTP server
 * this class starts once and keeps for every test. Each test calls start to send download or
 * cancel intents, then polls the broadcasts that setUp records into seen, using await to find one
 * for a given URI or count to total one action. Downloads are written to a downloads folder under
 * the app's files directory, and the tests check both the broadcasts and that folder. A download
 * intent and a cancel intent share the URI and timestamp extras, which is how the tests aim a
 * cancel at a download.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** FileDownloader as Android starts it, on this test's own HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Ends with a dot, so the extra and action names below append directly, as PKG +
     * "extra.FROM_URI".
     */
    static final String PKG = "com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin.";
    /**
     * Filled by server() with (byte) i, so the bytes wrap every 256: index 256 holds 0 again,
     * giving a pattern the redirect test can compare byte for byte.
     */
    static final byte[] TONE = new byte[48000];
    /**
     * Set once by the synchronized server(). It stays non-null for the rest of the JVM, so later
     * tests reuse the same server and port, and the server is never stopped.
     */
    private static String base;

    private AppHost host;
    private File dir;
    private final List<Intent> seen = new ArrayList<>();

    /**
     * Serves /tone.wav, /slow.wav?chunks (1000 bytes per 50 ms, 100 chunks by default),
     * /page.html (text/html) and /moved (302 to /tone.wav); anything else is 404.
     */
    static synchronized String server() throws IOException {
        if (base == null) {
            for (int i = 0; i < TONE.length; i++) {
                TONE[i] = (byte) i;
            }
            // Port 0 lets the system pick a free port. The real port is read back below when base
            // is built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool answers requests concurrently, so a five-second /slow.wav response
            // does not hold up other requests made while it runs.
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/tone.wav", ex -> send(ex, 200, "audio/wav", TONE, 0));
            server.createContext("/slow.wav", ex -> {
                String q = ex.getRequestURI().getQuery();
                // The query is the chunk count: no query gives 100 000 bytes sent over about 5 s,
                // and "?20" gives 20 000 bytes over about 1 s. A query that is not a number makes
                // parseInt throw inside the handler.
                send(ex, 200, "audio/wav", new byte[1000 * (q == null ? 100 : Integer.parseInt(q))], 50);
            });
            server.createContext("/page.html", ex -> send(ex, 200, "text/html; charset=utf-8", new byte[10], 0));
            server.createContext("/moved", ex -> {
                ex.getResponseHeaders().set("Location", "/tone.wav");
                send(ex, 302, "text/plain", new byte[0], 0);
            });
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    /**
     * Writes the body in 1000-byte slices. When pauseMs is set it flushes and sleeps after each
     * slice, so the client receives a steady trickle it can cancel part way through.
     */
    private static void send(HttpExchange ex, int code, String type, byte[] body, int pauseMs) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, which the empty 302 needs. Any other
        // length is sent as a fixed Content-Length.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                if (pauseMs > 0) {
                    out.flush();
                    Thread.sleep(pauseMs);
                }
            }
        } catch (IOException | InterruptedException e) {
            ex.close(); // the client went away
        }
    }

    @Before
    public void setUp() throws IOException {
        server();
        host = new AppHost();
        // Captures every broadcast whose action is the FileDownloader broadcast prefix plus one of
        // these five names, so count and await only ever see these.
        host.record(seen, PKG + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
        dir = new File(host.app.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    /**
     * A null action marks a download request. A cancel passes its own action and carries only the
     * URI and timestamp.
     */
    private void start(String action, String path, long timestamp) {
        Intent intent = new Intent(action, null, host.app, FileDownloader.class)
                .putExtra(PKG + "extra.FROM_URI", base + path)
                .putExtra(PKG + "extra.TIMESTAMP", timestamp);
        if (action == null) {
            // Only downloads get a target folder and the rejected MIME list. The list holds plain
            // "text/html", while /page.html answers with a charset parameter appended.
            intent.putExtra(PKG + "extra.TO_PATH", dir.getPath()).putStringArrayListExtra(
                    PKG + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        }
        host.app.startService(intent);
    }

    /**
     * Rescans the whole of seen on every poll and keeps the last match for the full URI, so
     * "/slow.wav?20" and "/slow.wav" are never confused. If host.await comes back without a match,
     * the result is null.
     */
    private Intent await(String action, String path) {
        String uri = base + path;
        Intent[] found = new Intent[1];
        host.await(() -> {
            for (Intent intent : seen) {
                if (intent.getAction().endsWith(action) && uri.equals(intent.getStringExtra(PKG + "extra.FROM_URI"))) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    private int count(String action) {
        // Matches by action suffix, so "DOWNLOADED" and "DOWNLOADING" are counted apart.
        return (int) seen.stream().filter(i -> i.getAction().endsWith(action)).count();
    }

    @Test
    public void downloadFollowsRedirectWithProgressBroadcasts() throws IOException {
        // The service is given "/moved", and that URI is what the finished broadcast is matched
        // on, even though the bytes came from /tone.wav after the 302.
        start(null, "/moved", 1);
        String path = await("DOWNLOADED", "/moved").getStringExtra(PKG + "extra.TO_PATH");
        assertEquals(dir.getPath(), new File(path).getParent());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(count("DOWNLOADING") == 1 && count("PROGRESS") >= 1 && count("ERROR") == 0);
    }

    @Test
    public void cancelHonoursUriAndTimestampAndLeavesNoFile() {
        // Starts the download with timestamp 1000. In the cancels below, 2000 is newer and 999 is
        // older than this.
        start(null, "/slow.wav", 1000);
        await("DOWNLOADING", "/slow.wav");
        start(PKG + "FileDownloader.action.CANCEL", "/other.wav", 2000); // another download
        start(PKG + "FileDownloader.action.CANCEL", "/slow.wav", 999); // older than this one
        // Waits 600 ms so that a wrongly honoured cancel would have time to broadcast before the
        // zero count is checked.
        host.idleFor(600);
        assertEquals(0, count("CANCELLED"));
        start(PKG + "FileDownloader.action.CANCEL", "/slow.wav", 2000);
        await("CANCELLED", "/slow.wav");
        host.await(() -> count("CANCELLED") == 2, 5000); // the worker's own report once it stopped
        // A cancelled download must leave no partial file behind.
        assertEquals(0, dir.list().length);
        assertEquals(0, count("DOWNLOADED"));
        assertEquals(0, count("ERROR"));
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() {
        start(null, "/slow.wav", 1000);
        await("DOWNLOADING", "/slow.wav");
        // A cancel with no URI or timestamp extras is expected to stop whichever download is
        // running.
        host.app.startService(new Intent(PKG + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.await(() -> count("CANCELLED") == 2, 5000);
        assertEquals(0, dir.list().length);
    }

    @Test
    public void aCancelledQueuedDownloadIsNotFetched() {
        // The "?20" download lasts about 1 s, so /tone.wav is still queued behind it when the
        // cancel for /tone.wav (2000, newer than 1001) arrives.
        start(null, "/slow.wav?20", 1000);
        start(null, "/tone.wav", 1001);
        start(PKG + "FileDownloader.action.CANCEL", "/tone.wav", 2000);
        await("DOWNLOADED", "/slow.wav?20");
        await("CANCELLED", "/tone.wav");
        host.idleFor(300);
        // Only the finished download's file remains, saved as "slow.wav" without the query. The
        // cancelled /tone.wav was never written.
        assertArrayEquals(new String[]{"slow.wav"}, dir.list());
        assertEquals(0, count("ERROR"));
    }

    @Test
    public void notFoundAndUnacceptableTypeEndInErrorWithoutFile() {
        start(null, "/missing.wav", 1);
        // The error text is expected to contain the HTTP status code.
        assertTrue(await("ERROR", "/missing.wav").getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("404"));
        start(null, "/page.html", 2);
        // The rejected type is expected in the message even though the header sent "text/html;
        // charset=utf-8".
        assertTrue(await("ERROR", "/page.html").getStringExtra(PKG + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(0, dir.list().length);
    }
}
