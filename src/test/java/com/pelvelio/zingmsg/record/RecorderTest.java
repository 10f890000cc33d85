package com.pelvelio.zingmsg.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.JSONU;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Recording as the page drives it (interface mode): start, file, upload, the finished callback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderTest {
    private static StubServer server;
    private final List<Map> finished = new CopyOnWriteArrayList<>();
    private Recorder rec;

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        rec = new Recorder(activity, Recorder.RECORD_MODE_WX_INTERFACE,
                () -> rec.sendRecordMsg(Recorder.MSG_AUDIO_PREPARED, -1), null, null);
        rec.setAudioFinishRecorderListener(new Recorder.AudioFinishRecorderListener() {
            @Override
            public void onRFinished(float seconds, String filePath, Map map) {
                finished.add(map);
            }

            @Override
            public void onRStart() {
            }
        });
    }

    private Map awaitFinished(int n) throws InterruptedException {
        for (int i = 0; i < 500 && finished.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, finished.size());
        return finished.get(n - 1);
    }

    private static int code(Map map) {
        return ((RetInfo) map.get("retInfo")).getCode();
    }

    @Test
    public void recordingIsUploadedWithThePageParamsAndAnswered() throws Exception {
        rec.rStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.isRecording());
        File file = new File(rec.mAudioManager.getCurrentFilePath());
        assertTrue(file.exists());
        byte[] voice = "#!AMR\n voice frames".getBytes("UTF-8");
        Files.write(file.toPath(), voice); // what the microphone gave

        rec.rStart(); // a second start while recording is refused
        assertEquals(-15110, code(awaitFinished(1)));

        Thread.sleep(800); // longer than the 0.6 s minimum
        rec.setJsParam("{\"bType\":\"voice\",\"companyId\":\"c9\",\"isAlert\":true}", "cb7");
        rec.rEndOK();
        Map ret = awaitFinished(2);
        assertEquals("cb7", ret.get("callbackId"));
        Map answer = JSONU.Json2Map(JSONU.pb2json((String) ret.get("ret")), null);
        assertEquals(true, answer.get("isSuccess"));
        StubServer.Upload up = server.uploads().get(server.uploads().size() - 1);
        assertTrue(Constants.FILE_UPLOAD_URL.endsWith(up.path));
        assertEquals("voice", up.fields.get("bType"));
        assertEquals("c9", up.fields.get("companyId"));
        assertEquals("true", up.fields.get("isAlert"));
        assertArrayEquals(voice, Files.readAllBytes(up.file.toPath()));
        assertFalse(rec.isRecording());
    }

    @Test
    public void releasedTooSoonIsReportedAndNothingIsSent() throws Exception {
        int uploads = server.uploads().size();
        rec.rStart();
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(rec.mAudioManager.getCurrentFilePath());
        rec.setJsParam("{\"bType\":\"voice\"}", "cb8");
        rec.rEndOK();
        assertEquals(-15120, code(awaitFinished(1)));
        assertFalse(file.exists());
        assertFalse(rec.isRecording() || rec.isBeginRecord());
        assertEquals(uploads, server.uploads().size());
    }
}
