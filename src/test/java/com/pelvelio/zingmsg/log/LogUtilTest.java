package com.pelvelio.zingmsg.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.tools.FileHub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Logs: LogUtil writes its file, and sendLog's upload sends that file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUtilTest {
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
        File dir = new File(FileHub.LOG_FILE_PATH);
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        LogUtil.initLogger("zt");
        LogUtil.info("hello file", "T1");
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
        int before = ups.size();
        LogUtil.nowLogFile2Serv();
        for (int i = 0; i < 500 && ups.size() == before; i++) {
            Thread.sleep(10);
        }
        StubServer.Upload up = ups.get(ups.size() - 1);
        assertEquals("true", up.fields.get("isApp"));
        assertTrue(read(up.file).contains("z4_T1_hello file"));
    }
}
