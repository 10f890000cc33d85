/*
 * Tests the DLCUtils disk cache named DLC_NAME. saveAndGet fetches a URL from the server and
 * stores the body under the URL's path. With isReplace false a cached body is served without a
 * request, and with isReplace true it fetches again. Failed requests must still close the output
 * pipe and free their connection. Direct save, get and remove are checked across a close, along
 * with the expiry rules and how fmtTtl and getUriTTLPattern turn text into an expiry time in
 * milliseconds.
 */
package com.pelvelio.zingmsg.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.task.ThreadPool;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The key-value cache (saveDLC, loadDLC, delDLC) as DLCUtils keeps it on disk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DLCUtilsTest {
    private static final String N = DLCUtils.DLC_NAME;
    private static StubServer server;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    /**
     * A null stream means nothing was fetched or cached, and gives null. Otherwise the whole body
     * is read as UTF-8, and try-with-resources closes the stream.
     */
    private static String get(String url, boolean isReplace) throws Exception {
        try (InputStream in = DLCUtils.saveAndGet(null, "GET", url, null, isReplace, null, "60", false)) {
            return in == null ? null : new String(WXUtil.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void saveAndGetKeepsTheAnswerAndServesItFromTheCacheFirst() throws Exception {
        File root = tmp.newFolder("web");
        File page = new File(root, "data/a.json");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "{\"v\":1}".getBytes(StandardCharsets.UTF_8));
        server.setWebRoot(root);
        String url = server.baseUrl() + "/data/a.json";
        // The request count before the first fetch, so that the cache hit below can be shown to
        // send nothing.
        int asked = server.requests().size();
        assertEquals("{\"v\":1}", get(url, false));
        Files.write(page.toPath(), "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        // The file now holds v2, but the cached v1 is served, and the request count shows only one
        // request was made.
        assertEquals("{\"v\":1}", get(url, false));
        assertEquals(asked + 1, server.requests().size());
        assertEquals("{\"v\":2}", get(url, true));
        // The cache key is the URL's path, without the host.
        assertEquals("{\"v\":2}", DLCUtils.getString(N, "/data/a.json"));
        page.delete();
        // With the file gone the replacing request fails and returns null, yet the cached v2 stays
        // and is served at the next plain get.
        assertNull(get(url, true));
        assertEquals("{\"v\":2}", get(url, false));
    }

    /**
     * The timeout turns a pipe that is never closed into a failure rather than a hang.
     */
    @Test(timeout = 30000)
    public void failedRequestsEndThePipeAndGiveTheirConnectionBack() throws Exception {
        ThreadPool.initThreadPool(-1);
        PipedInputStream pipe = new PipedInputStream();
        // Nothing listens on port 1, so the request fails; reading -1 from the pipe shows the
        // writer side was closed.
        DLCUtils.saveAndGet(null, "GET", "http://127.0.0.1:1/a.json", null, true, null, new PipedOutputStream(pipe), "60", false);
        assertEquals(-1, pipe.read());
        String url = server.baseUrl() + "/none/b.json";
        assertNull(get(url, true));
        assertNull(get(url, true));
        int n = server.recorded().size();
        // Sequence numbers one apart show that the second failed request went over the connection
        // the first one used, so that connection was given back.
        assertEquals(server.recorded().get(n - 2).getSequenceNumber() + 1, server.recorded().get(n - 1).getSequenceNumber());
    }

    @Test
    public void cacheSavesLoadsReplacesAndDeletesAcrossAReopen() throws Exception {
        DLCUtils.save(N, "page.k1", "v1", false, -1);
        assertTrue(DLCUtils.isContent(N, "page.k1"));
        assertEquals("v1", DLCUtils.getString(N, "page.k1"));
        // The new value has a newline and Chinese text and a 60-second TTL. Closing the cache
        // before the read shows the value is kept on disk.
        DLCUtils.save(N, "page.k1", "第二\nv2", false, DLCUtils.fmtTtl("60"));
        DLCUtils.close(N);
        assertEquals("第二\nv2", DLCUtils.getString(N, "page.k1"));
        // getStr drops the newline. For a missing key it returns "", where getString returns null.
        assertEquals("第二v2", DLCUtils.getStr(N, "page.k1", false));
        DLCUtils.remove(N, "page.k1", false);
        assertFalse(DLCUtils.isContent(N, "page.k1"));
        assertNull(DLCUtils.getString(N, "page.k1"));
        assertEquals("", DLCUtils.getStr(N, "page.k1", false));
    }

    @Test
    public void expiredEntriesAreDroppedOnReadExceptTheClockPair() throws Exception {
        // One millisecond in the past, so the entry is already expired when it is saved.
        long past = System.currentTimeMillis() - 1;
        DLCUtils.save(N, "old", "x", false, past);
        assertNull(DLCUtils.getString(N, "old"));
        assertFalse(DLCUtils.isContent(N, "old"));
        DLCUtils.save(N, "old2", "x".getBytes(), false, past);
        assertNull(DLCUtils.getStream(N, "old2"));
        assertFalse(DLCUtils.isContent(N, "old2"));
        // timeServ is returned even though its expiry has passed.
        DLCUtils.save(N, "timeServ", "123", false, past);
        assertEquals("123", DLCUtils.getString(N, "timeServ"));
        // A TTL of 0 means the entry never expires.
        DLCUtils.save(N, "forever", "x", false, 0);
        assertEquals("x", DLCUtils.getString(N, "forever"));

        long now = System.currentTimeMillis();
        long ttl = DLCUtils.fmtTtl("60");
        // fmtTtl("60") gives the current time plus 60,000 ms; the 5-second window allows for time
        // passing during the test.
        assertTrue(ttl >= now + 60_000 && ttl < now + 65_000);
        // Empty or non-numeric text gives -1, and "0" gives 0.
        assertEquals(-1, DLCUtils.fmtTtl(""));
        assertEquals(-1, DLCUtils.fmtTtl("1h"));
        assertEquals(0, DLCUtils.fmtTtl("0"));
        // An ImgRender path gets a string timestamp about 1,800,000 ms (30 minutes) ahead, while a
        // plain .js path gets no pattern.
        long img = Long.parseLong(DLCUtils.getUriTTLPattern("/p/ImgRender?id=1"));
        assertTrue(img >= now + 1_800_000 && img < now + 1_805_000);
        assertNull(DLCUtils.getUriTTLPattern("/p/a.js"));
    }
}
