/*
 * Exercises the app's helper classes under Robolectric with a plain Application: zip extraction,
 * content-URI and JSON helpers, ECB encryption, id counters and server-time correction, DNS
 * lookup, the thread pool, the network-speed probe loop, the network-change receiver and the
 * error-code tables. Each test calls static methods or freshly built objects directly and checks
 * what comes back. Several tests first overwrite public static fields (UidUtil counters,
 * ThreadPool.threadPool, NAAlertTask.speed and flag), so their results depend on those writes
 * coming before the calls that read them. The zip test takes its files from the TemporaryFolder
 * rule, which gives each test its own directory.
 */
package com.pelvelio.zingmsg.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.pelvelio.zingmsg.exception.ErrMap;
import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.http.utils.HttpDns;
import com.pelvelio.zingmsg.network.NetBroadcastReceiver;
import com.pelvelio.zingmsg.service.NAAlertTask;
import com.pelvelio.zingmsg.task.RunTask;
import com.pelvelio.zingmsg.task.ThreadPool;

import okhttp3.Dns;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The utilities offered to callers and the network-state codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilitiesTest {
    /**
     * A fresh directory per test; the zip test puts both the archive and the extraction target
     * under it, so an entry escaping the target would land in its root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a whole file as UTF-8, the same encoding the entries were written in, so the CJK
     * character compares equal.
     */
    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipUtilUnzipsWhatWasZippedAndKeepsEntriesInsideTheTarget() throws Exception {
        File zip = tmp.newFile("p.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entry names are written in UTF-8, the encoding later passed to unZip.
            out.setEncoding("UTF-8");
            // Three entries: a top-level file, one in a subfolder whose directory unZip has to
            // create, and one whose name climbs out of the target with '../'.
            for (String[] e : new String[][]{{"index.html", "<p>页</p>"}, {"js/app.js", "var a=1;"}, {"../evil.txt", "x"}}) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The target does not exist yet, so unZip must create it.
        File target = new File(tmp.getRoot(), "out");
        // true lets extraction replace existing files; the later call with false keeps them.
        assertTrue(ZipUtil.unZip(zip.getPath(), target.getPath(), true, "UTF-8"));
        assertEquals("<p>页</p>", read(new File(target, "index.html")));
        assertEquals("var a=1;", read(new File(target, "js/app.js")));
        // '../evil.txt' resolved against the target would be the temp root's evil.txt; its absence
        // shows that entry is not written outside the target.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // Lists this process's open descriptors through the Linux /proc view; none resolving to
        // the archive shows unZip closed it before returning.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(zip.getCanonicalPath(), fd.getCanonicalPath());
        }
        // Changes an extracted file so the second run can show whether it gets overwritten.
        Files.write(new File(target, "index.html").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        assertTrue(ZipUtil.unZip(zip.getPath(), target.getPath(), false, "UTF-8"));
        assertEquals("mine", read(new File(target, "index.html")));
        // a missing package gives false, not an exception
        assertFalse(ZipUtil.unZip(new File(tmp.getRoot(), "none.zip").getPath(), target.getPath(), true, null));
    }

    @Test
    public void fileAndJsonHelpersKeepWhatTheyAreGiven() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // A content URI whose cursor has only the display-name column and no file path.
        Uri uri = Uri.parse("content://docs/document/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"a.jpg"}});
        shadowOf(ctx.getContentResolver()).setCursor(uri, cursor);
        // With only a display name in the cursor the helper answers null, and the cursor must be
        // closed on that path as well.
        assertNull(FileHub.getRealPathFromURI(ctx, uri));
        assertTrue(cursor.isClosed());

        HashMap<String, String> map = new HashMap<>();
        // Key and value carry a quote, a backslash, a newline and a CJK character, each needing
        // escaping in JSON; map equality after the round trip shows map2JsonStr escapes them and
        // Json2Map restores them.
        map.put("k\"1", "a \"b\" \\c\n页");
        assertEquals(map, JSONU.Json2Map(JSONU.map2JsonStr(map), null));
    }

    @Test
    public void ecbUtilDecodesWhatItEncodedUnderTheSameKey() throws Exception {
        String plain = "{\"t\":1,\"c\":\"电话\"}";
        // A null key makes ECBUtil use its built-in key; the round trip shows decode reverses
        // encode.
        ECBUtil byDefault = new ECBUtil(null);
        assertEquals(plain, byDefault.decode(byDefault.encode(plain)));
        ECBUtil byShortKey = new ECBUtil("k1");
        assertEquals(plain, byShortKey.decode(byShortKey.encode(plain)));
        // Different keys give different ciphertext for the same text, so the short key is really
        // used instead of the default one.
        assertNotEquals(byDefault.encode(plain), byShortKey.encode(plain));
        // keyPadding lengthens a short key to the literal shown, while a 26-character key comes
        // back unchanged.
        assertEquals("k1v000000000000000000000", ECBUtil.keyPadding("k1"));
        assertEquals("abcdefghijklmnopqrstuvwxyz", ECBUtil.keyPadding("abcdefghijklmnopqrstuvwxyz"));
    }

    @Test
    public void uidUtilNumbersIdsAndCorrectsTheClockByTheServerTime() throws Exception {
        // setUid starts a new sequence for the prefix: the first id is the prefix followed by the
        // five-digit count 00002.
        UidUtil.setUid("B7");
        assertEquals("B700002", UidUtil.getUid());
        assertEquals("B700003", UidUtil.getUid());
        // Setting the counter to 9998 makes the next id use 9999, so the counter is increased
        // before formatting; after 9999, needUpdate is raised and ids come back as 'tuidErr' until
        // setUid is called again.
        UidUtil.uidCounter = 9998;
        assertEquals("B709999", UidUtil.getUid());
        assertTrue(UidUtil.needUpdate);
        assertEquals("tuidErr", UidUtil.getUid());
        UidUtil.setUid("C1");
        assertEquals("C100002", UidUtil.getUid());
        // two threads taking ids at once never get the same one
        for (int round = 0; round < 100; round++) {
            // Each round uses a new prefix and counter. Since 2 × 4000 = 8000 ids stays below the
            // 9999 ceiling, no 'tuidErr' can shrink the set, so any duplicate from a race shows as
            // a size below 8000.
            UidUtil.setUid("D" + round);
            Set<String> ids = ConcurrentHashMap.newKeySet();
            Runnable take = () -> {
                for (int i = 0; i < 4000; i++) {
                    ids.add(UidUtil.getUid());
                }
            };
            Thread other = new Thread(take);
            other.start();
            take.run();
            other.join();
            assertEquals(8000, ids.size());
        }

        // Starting from MAX_ID_VAL, one call wraps the counter, so the call after it yields 1.
        UidUtil.shotIntId.set(UidUtil.MAX_ID_VAL);
        UidUtil.getShotIntId();
        assertEquals(1, UidUtil.getShotIntId());

        // the server's clock, as AlertService hands it on, then read the way ZingApi does
        Context ctx = RuntimeEnvironment.getApplication();
        // The server clock runs one hour ahead of the local one.
        long ahead = 3_600_000L;
        UidUtil.initServTime(Collections.singletonMap("time", String.valueOf(System.currentTimeMillis() + ahead)), ctx);
        // Clearing the cached pair makes getServTimestamp recover the offset that initServTime
        // stored, rather than read the fields.
        UidUtil.timeServ = UidUtil.timeLocale = -1;
        long serv = Long.parseLong(UidUtil.getServTimestamp(ctx));
        // Allows 5 s of slack for the calls' own time: the result must be local time plus the
        // hour.
        assertTrue(Math.abs(serv - System.currentTimeMillis() - ahead) < 5_000);
        // Cleared again; with a null Context the timestamp still matches the first one, so the
        // stored offset is reachable without the caller's context.
        UidUtil.timeServ = UidUtil.timeLocale = -1;
        long serv2 = Long.parseLong(UidUtil.getServTimestamp((Context) null));
        assertTrue(Math.abs(serv2 - serv) < 5_000);
    }

    @Test
    public void httpDnsResolvesEveryNameThroughItsDomainElseTheSystem() throws Exception {
        // The expected answer is whatever HttpDns.DOMAIN resolves to, or, if that name cannot be
        // resolved here, the system resolver's answer for localhost.
        List<InetAddress> viaDomain;
        try {
            viaDomain = Arrays.asList(InetAddress.getAllByName(HttpDns.DOMAIN));
        } catch (UnknownHostException e) {
            viaDomain = Dns.SYSTEM.lookup("localhost");
        }
        // Any host name, localhost included, is answered with the addresses of HttpDns.DOMAIN
        // whenever that name resolves.
        assertEquals(viaDomain, new HttpDns().lookup("localhost"));
    }

    @Test
    public void threadPoolRunsTasksOnlyOnceInitialised() throws Exception {
        // Drops the pool so go() is called against an uninitialised ThreadPool.
        ThreadPool.threadPool = null;
        final CountDownLatch ran = new CountDownLatch(1);
        // This task is handed over before the pool exists; the count still being 1 after
        // initThreadPool shows it had not run by then.
        ThreadPool.go(ran::countDown);
        ThreadPool.initThreadPool(1);
        // initThreadPool(1) gives 3 core threads and -1 gives 0 below, so the argument is not used
        // as the core size as it stands.
        assertEquals(3, ((ThreadPoolExecutor) ThreadPool.getInstances()).getCorePoolSize());
        assertEquals(1, ran.getCount());
        // A RunTask handed over after initialisation does run, bringing the latch to zero.
        ThreadPool.go(new RunTask<String, Void>() {
            @Override
            public void run() {
                ran.countDown();
            }
        });
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        ThreadPool.initThreadPool(-1);
        assertEquals(0, ((ThreadPoolExecutor) ThreadPool.getInstances()).getCorePoolSize());
    }

    @Test
    public void naAlertTaskReportsNoSpeedOfflineAndForAFailedProbe() throws Exception {
        // A probe answered with 404 counts as failed.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            // getNetSpeed reports -1 for the failed probe; the delta of 0 demands an exact match.
            assertEquals(-1, NAAlertTask.getNetSpeed(server.url("/favicon.ico").toString()), 0);
        } finally {
            server.shutdown();
        }
        // 50 is the boundary: anything below it counts as poor, and 50 itself does not.
        assertTrue(NAAlertTask.isPoorNet(49.9));
        assertFalse(NAAlertTask.isPoorNet(50));

        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the loop's next round has nothing to measure.
        shadowOf(cm).setActiveNetworkInfo(null);
        // speed starts at 0, so the wait below can tell when the loop has written -1.
        NAAlertTask.speed = 0;
        NAAlertTask.flag = true;
        Thread loop = new Thread(new NAAlertTask(ctx));
        loop.start();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s for the loop to report no speed.
        while (NAAlertTask.speed != -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // After stopRunning, the run method must return, which is checked by the thread being dead
        // after join.
        NAAlertTask.stopRunning();
        loop.join(5000);
        assertEquals(-1, NAAlertTask.speed, 0);
        assertFalse(loop.isAlive());
    }

    @Test
    public void netBroadcastReceiverPassesTheNetworkCodesBaseActivityReads() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An array, so the lambda can record the last status it was given.
        final int[] got = new int[1];
        NetBroadcastReceiver receiver = new NetBroadcastReceiver();
        receiver.listener = status -> got[0] = status;
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each pair is a network type and the code the listener must receive for it: wifi gives 1,
        // mobile gives 0.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 0}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
            receiver.onReceive(ctx, change);
            assertEquals(c[1], got[0]);
        }
        // No active network gives -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(ctx, change);
        assertEquals(-1, got[0]);
        // 7 is a value no case sends, so if it stays 7, an intent with another action was ignored.
        got[0] = 7;
        receiver.onReceive(ctx, new Intent("other"));
        assertEquals(7, got[0]);
    }

    @Test
    public void errorTablesHandOutReadOnlyEntriesAndWritableCopies() {
        // The error table for the wx codes.
        ErrMap<Integer, RetInfo> table = RetInfoMsg.WX_RET;
        // Plain get returns null even for a known code; entries are reached through getReadOnly or
        // clone.
        assertNull(table.get(198));
        RetInfo shared = table.getReadOnly(198);
        assertEquals("未安装微信！", shared.getErrMsg());
        // The setters on the shared entry return it for chaining but leave it unchanged, as the
        // two nulls show.
        shared.setToken("t").setData(Collections.singletonMap("k", "v"));
        assertNull(shared.getToken());
        assertNull(shared.getData());
        // clone gives a separate entry whose setters work. Its data map is held by reference
        // (assertSame), and it keeps the code 198.
        RetInfo copy = table.clone(198);
        Map<String, String> data = Collections.singletonMap("k", "v");
        copy.setToken("t").setData(data);
        assertEquals("t", copy.getToken());
        assertSame(data, copy.getData());
        assertEquals(Integer.valueOf(198), copy.getCode());
        // Writing to the copy did not reach the shared entry.
        assertNull(table.getReadOnly(198).getToken());
        // Unknown codes give null from both clone and getReadOnly.
        assertNull(table.clone(12345));
        assertNull(table.getReadOnly(12345));
    }
}
