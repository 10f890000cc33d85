/*
 * Exercises LogUtil against the shared StubServer, which records log uploads. The upload and
 * log-worker tests clear FileHub.LOG_FILE_PATH first, so that the files found belong to that test.
 * Uploads and workers run on other threads, so the tests poll with short sleeps and time limits
 * instead of waiting on a signal. LogUtil's state is static (logger name, isAlive, servLogQueue,
 * config), so the tests put isAlive and logHttp back after changing them.
 */
package com.pelvelio.zingmsg.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.tools.FileHub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Logs: LogUtil writes its file, sendLog and the upload worker send the files, the logcat export ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUtilTest {
    /**
     * Obtained once for the class and shared by every test; uploads accumulate across tests.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logUtilWritesEveryLevelToItsFileAndUploadsIt() throws Exception {
        // Old files are deleted so that finding exactly one file proves every level went into the
        // same file.
        File dir = new File(FileHub.LOG_FILE_PATH);
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        LogUtil.initLogger("zt");
        LogUtil.info("hello file", "T1");
        // The %d is filled from the trailing argument, giving "n=42".
        LogUtil.debug("n=%d", "T2", 42);
        LogUtil.error(new IllegalStateException("boom"), "T3");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertEquals("zt.log", files[0].getName());
        String text = read(files[0]);
        assertTrue(text, text.contains("z4_T1_hello file"));
        assertTrue(text, text.contains("z4_T2_n=42"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));

        List<StubServer.Upload> ups = server.logUploads();
        // The upload count is taken first; polling until it grows, for up to 5 s, makes the last
        // entry the new upload.
        int before = ups.size();
        LogUtil.nowLogFile2Serv();
        for (int i = 0; i < 500 && ups.size() == before; i++) {
            Thread.sleep(10);
        }
        StubServer.Upload up = ups.get(ups.size() - 1);
        assertEquals("true", up.fields.get("isApp"));
        assertTrue(read(up.file).contains("z4_T1_hello file"));
    }

    @Test
    public void logWorkerSendsFinishedFilesLeavesTheLiveOneAndDoesNotResendItsOwnLog() throws Exception {
        File dir = new File(FileHub.LOG_FILE_PATH);
        for (File old : dir.listFiles()) {
            old.delete();
        }
        LogUtil.initLogger("zw");
        LogUtil.info("live line", "T5");
        File live = new File(dir, "zw.log");
        // A dated file beside the live one stands for a finished log. The worker must upload and
        // delete it and keep "zw.log".
        File rolled = new File(dir, "zw.2020-01-01.log");
        Files.write(rolled.toPath(), "old line".getBytes(StandardCharsets.UTF_8));
        Thread worker = new Thread(new LogUtil.LogTask());
        worker.start();
        // Polls until the dated file is gone, idling the main looper so work posted there can run.
        for (int i = 0; i < 500 && rolled.exists(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Lets the worker make one more pass, during which the live file must survive.
        Thread.sleep(1600); // one more pass
        // Clearing the static flag ends the worker's loop. It is set back so later tests see a
        // running logger.
        LogUtil.isAlive = false;
        worker.join(5000);
        LogUtil.isAlive = true;
        assertFalse(rolled.exists());
        assertTrue(live.exists());
        assertTrue(server.logUploads().stream().anyMatch(u -> "old line".equals(u.body)));

        LogUtil.initLogger(new LogConfig().setLogFile(true).setDebug(true).setLogHttp(true));
        int queued = LogUtil.servLogQueue.size();
        // Of the callback's response and the debug line, exactly one must be added to servLogQueue
        // while logHttp is on.
        new LogUtil.LogStrCallback().onResponse("{\"code\":1}", 0);
        LogUtil.debug("page line", "T6");
        // logHttp is turned off again so later logging does not queue more entries.
        LogUtil.initLogger(new LogConfig().setLogFile(true).setDebug(true).setLogHttp(false));
        assertEquals(queued + 1, LogUtil.servLogQueue.size());
    }

    @Test
    public void logcatExportEndsAfterOnePass() throws Exception {
        LogUtil.LogCatTask task = new LogUtil.LogCatTask();
        // A reference whose referent is null, so the task runs without a Context.
        task.ctxRef = new WeakReference<>(null);
        Thread t = new Thread(task);
        // Daemon, so a task that never ends cannot keep the JVM alive. The join waits at most 9 s
        // before the check.
        t.setDaemon(true);
        t.start();
        t.join(9000);
        assertFalse(t.isAlive());
    }
}
