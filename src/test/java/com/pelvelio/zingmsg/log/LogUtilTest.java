package com.pelvelio.zingmsg.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logUtilWritesEveryLevelToItsFile() throws Exception {
        File dir = tmp.newFolder("log");
        LogUtil.initLogger(new LogConfig().setLogFile(true).setLogFilePath(dir.getPath())
                .setLogName("zt" + System.nanoTime()).setDebug(false).setLogHttp(false));
        LogUtil.info("hello file", "T1");
        LogUtil.debug("n=%d", "T2", 42);
        LogUtil.error(new IllegalStateException("boom"), "T3");
        File[] files = dir.listFiles();
        assertTrue(files != null && files.length == 1 && files[0].getName().equals(LogUtil.logName + ".log"));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("z4_T1_hello file"));
        assertTrue(text, text.contains("z4_T2_n=42"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom"));
    }
}
