/*
 * Drives the page's capture calls (picture picking, environment-check photos, voice recording and
 * playback, code scanning and label printing) through the MHAppapi object registered on a
 * WebViewActivity built by Robolectric, while RecordingWebView collects every script the app
 * evaluates. Each test makes a call on the bridge and then plays the user's part: handing files to
 * PictureSelector or cancelling, feeding frames to the scan view, or clicking in the printer list
 * and prompt. answer() then waits for the callback script carrying the call's id and decodes its
 * protobuf 'ret'. Uploads land on the shared StubServer, whose list only grows, so each test
 * counts uploads from its own starting size.
 */
package com.pelvelio.zingmsg.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.gprinter.service.GpPrintService;
import com.luck.picture.lib.PictureSelector;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.record.AudioManager;
import com.pelvelio.zingmsg.record.AudioRecordButton;
import com.pelvelio.zingmsg.record.Recorder;
import com.pelvelio.zingmsg.run.RecordingWebView;
import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.web.JsInterface;
import com.pelvelio.zingmsg.widget.ZingZXingView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The capture jobs as the page asks for them through MHAppapi and WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class CaptureTest {
    /**
     * One server for the whole class; tests read its uploads relative to a count taken at their
     * start.
     */
    static StubServer server;
    ActivityController<WebViewActivity> ctl;
    WebViewActivity act;
    JsInterface api;

    @BeforeClass
    public static void startServer() {
        server = StubServer.shared();
    }

    @Before
    public void start() {
        ctl = Robolectric.buildActivity(WebViewActivity.class).setup();
        act = ctl.get();
        // The bridge object the page calls as MHAppapi; the tests call its methods the way the
        // page would.
        api = (JsInterface) shadowOf((android.webkit.WebView) act.findViewById(R.id.web_view)).getJavascriptInterface("MHAppapi");
        // Scripts from building the screen are dropped, so answers found later belong to the
        // test's own calls.
        RecordingWebView.SCRIPTS.clear();
    }

    @After
    public void end() throws Exception {
        // Runs the activity through the rest of its lifecycle before AppData's static app is
        // cleared.
        ctl.pause().stop().destroy();
        WebViewActivityTest.forgetAppData();
    }

    /**
     * Polls the condition every 10 ms for up to 8 s, idling the main looper each time so posted
     * work runs; on timeout, the error lists the scripts the page got.
     */
    static void await(String what, BooleanSupplier cond) throws Exception {
        for (long end = System.currentTimeMillis() + 8000; !cond.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what + "; page got " + RecordingWebView.SCRIPTS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** What the page's callback cbId was told: the decoded "ret" of its script. */
    static Map answer(String cbId) throws Exception {
        // A holder so the lambda can hand the matching script out.
        String[] got = new String[1];
        await("callback " + cbId, () -> RecordingWebView.SCRIPTS.stream().anyMatch(s -> {
            // Only scripts that call the bridge's callback function and carry this callback id
            // count.
            boolean m = s.startsWith(JsInterface.CALL_BACK_NAME) && s.contains("\"callbackId\":\"" + cbId + "\"");
            if (m) got[0] = s;
            return m;
        }));
        // The argument is the text between the first "('" and the last "')"; its 'ret' is a base64
        // protobuf that pb2json turns into JSON.
        Map arg = JSONU.stringToJSON(got[0].substring(got[0].indexOf("('") + 2, got[0].lastIndexOf("')")), Map.class);
        return JSONU.stringToJSON(JSONU.pb2json((String) arg.get("ret")), Map.class);
    }

    static int code(Map answer) {
        // retInfo.code comes out of JSON as a Number, so intValue is taken instead of a cast to
        // Integer.
        return ((Number) ((Map) answer.get("retInfo")).get("code")).intValue();
    }

    StubServer.Upload lastUpload(int before) throws Exception {
        // Waits until the upload count passes the given one, then takes the newest upload.
        await("upload", () -> server.uploads().size() > before);
        return server.uploads().get(server.uploads().size() - 1);
    }

    static File picture(String name, String bytes) throws Exception {
        // Written to the app's cache directory with the exact bytes given, so they can be compared
        // with what the server received.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), bytes.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void picturesPickedAreUploadedAndThePageIsAnswered() throws Exception {
        // The count before this test's calls; exactly two uploads are expected from here.
        int n = server.uploads().size();
        api.androidCB("cameraImg", "{\"bType\":\"shop\",\"companyId\":\"c1\"}", "p1");
        // Runs the main-thread work the bridge call posted before the picker is answered.
        ShadowLooper.idleMainLooper();
        PictureSelector.handFiles(picture("a.jpg", "jpeg one"));
        Map ret = answer("p1");
        assertEquals(true, ret.get("isSuccess"));
        StubServer.Upload up = lastUpload(n);
        // The upload went to the path that FILE_UPLOAD_URL ends with, carrying the page's bType as
        // a form field.
        assertTrue(Constants.FILE_UPLOAD_URL.endsWith(up.path));
        assertEquals("shop", up.fields.get("bType"));
        // The page's answer nests the server's reply under data.data, including the picked file's
        // name.
        assertEquals("a.jpg", ((Map) ((Map) ret.get("data")).get("data")).get("fileName"));
        assertEquals("jpeg one", new String(Files.readAllBytes(up.file.toPath()), StandardCharsets.UTF_8));

        // uploadImg takes its callback id from cbId inside the JSON, not from a separate argument.
        api.uploadImg("{\"bType\":\"card\",\"cbId\":\"p2\"}");
        PictureSelector.handFiles(picture("b.png", "png two"));
        assertEquals(true, answer("p2").get("isSuccess"));
        assertEquals("card", lastUpload(n + 1).fields.get("bType"));

        // the rules: cameraOnly needs cardContactId, companyId and bType; cameraImg needs bType; a picker left empty
        api.cameraOnly("{\"cardContactId\":\"k\",\"companyId\":\"c1\"}", "p3");
        // Each call that breaks these rules is answered -1 and uploads nothing.
        assertEquals(-1, code(answer("p3")));
        api.androidCB("cameraImg", "{\"companyId\":\"c1\"}", "p4");
        assertEquals(-1, code(answer("p4")));
        api.cameraOnly("{\"cardContactId\":\"k\",\"companyId\":\"c1\",\"bType\":\"b\"}", "p5");
        ShadowLooper.idleMainLooper();
        // This call is answered -1 too; the final count shows that only the two valid picks
        // uploaded.
        PictureSelector.handFiles();
        assertEquals(-1, code(answer("p5")));
        assertEquals(n + 2, server.uploads().size());
    }

    @Test
    public void environmentCheckTakesAPictureAndUploadsIt() throws Exception {
        int n = server.uploads().size();
        api.androidCB("envCheckUpdate", "{\"cardContactId\":\"k7\",\"companyId\":\"c7\"}", "e1");
        ShadowLooper.idleMainLooper();
        PictureSelector.handFiles(picture("env.jpg", "kitchen"));
        // A success here is answered with code 1, not with isSuccess.
        assertEquals(1, code(answer("e1")));
        StubServer.Upload up = lastUpload(n);
        // The environment upload goes to the path FILE_UPLOAD_ENV_CHECK_URL ends with, and carries
        // both ids from the page as form fields.
        assertTrue(Constants.FILE_UPLOAD_ENV_CHECK_URL.endsWith(up.path));
        assertEquals("k7", up.fields.get("cardContactId"));
        assertEquals("c7", up.fields.get("companyId"));

        api.envCheckUpdate("{\"cardContactId\":\"k7\"}", "e2"); // no companyId
        assertEquals(-1, code(answer("e2")));
        api.envCheckUpdate("{\"cardContactId\":\"k7\",\"companyId\":\"c7\"}", "e3");
        ShadowLooper.idleMainLooper();
        // A cancelled pick also gives -1, and only the first call uploaded.
        PictureSelector.cancelPick();
        assertEquals(-1, code(answer("e3")));
        assertEquals(n + 1, server.uploads().size());
    }

    @Test
    public void recordingIsUploadedAndTooShortIsRefused() throws Exception {
        int n = server.uploads().size();
        api.startRecord("{}");
        ShadowLooper.idleMainLooper();
        // startRecord chose the file the recorder writes to; the test fills that file with the
        // bytes the server must receive.
        File file = new File(AudioManager.getInstance(null).getCurrentFilePath());
        byte[] voice = "#!AMR\n frames".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), voice); // what the microphone gave
        Thread.sleep(800); // past the 0.6 s minimum
        // stopRecord's JSON becomes the upload's form fields.
        api.androidCB("stopRecord", "{\"bType\":\"voice\",\"companyId\":\"c1\"}", "r1");
        Map ret = answer("r1");
        assertEquals(true, ret.get("isSuccess"));
        StubServer.Upload up = lastUpload(n);
        assertEquals("voice", up.fields.get("bType"));
        // The uploaded file holds exactly the bytes written to the recording file.
        assertArrayEquals(voice, Files.readAllBytes(up.file.toPath()));

        api.startRecord("{}");
        ShadowLooper.idleMainLooper();
        // Stopped at once after starting, so it is refused with -15120 and nothing is uploaded.
        api.androidCB("stopRecord", "{\"bType\":\"voice\"}", "r2"); // released too soon
        assertEquals(-15120, code(answer("r2")));
        // A stop with no recording running gives -1; the total of one upload shows that neither
        // refused call uploaded.
        api.androidCB("stopRecord", "{\"bType\":\"voice\"}", "r3"); // nothing recording
        assertEquals(-1, code(answer("r3")));
        assertEquals(n + 1, server.uploads().size());
    }

    @Test
    public void recordButtonUploadsAndEveryRecorderEndReachesItsListener() throws Exception {
        // Records what the listener sees, in order: 'start' on start, then each finish map.
        List<Object> got = new ArrayList<>();
        Recorder.AudioFinishRecorderListener l = new Recorder.AudioFinishRecorderListener() {
            public void onRFinished(float seconds, String filePath, Map map) { got.add(map); }
            public void onRStart() { got.add("start"); }
        };
        int n = server.uploads().size();
        AudioRecordButton btn = new AudioRecordButton(act);
        btn.setAudioFinishRecorderListener(l);
        // Gives the button a parent, as it would have on screen.
        new FrameLayout(act).addView(btn);
        // A touch down followed by a long click starts recording, which the listener hears as
        // 'start'.
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        btn.performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals("start", got.get(0));
        // Fills the recording file and waits past the minimum length before the finger is lifted.
        Files.write(new File(AudioManager.getInstance(null).getCurrentFilePath()).toPath(), "#!AMR\n".getBytes(StandardCharsets.UTF_8));
        Thread.sleep(800);
        // Lifting the finger stops and uploads; the listener's second entry is the map holding the
        // server's 'ret'.
        btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        await("button's upload", () -> got.size() == 2);
        assertTrue(got.toString(), ((Map) got.get(1)).containsKey("ret"));
        assertEquals(n + 1, server.uploads().size());

        // A Recorder in RECORD_MODE_WX_INTERFACE, whose save directory is set before rStart.
        Recorder rec = new Recorder(act, Recorder.RECORD_MODE_WX_INTERFACE, () -> { }, null, null);
        rec.setAudioFinishRecorderListener(l);
        File dir = new File(act.getCacheDir(), "voice2");
        rec.setSaveDir(dir.getPath());
        rec.rStart();
        // rStart records into the directory given to setSaveDir.
        assertEquals(dir, new File(AudioManager.getInstance(null).getCurrentFilePath()).getParentFile());
        // Reports a failed upload to the recorder's callback: recording ends, and the listener's
        // last map carries a RetInfo with code -1.
        rec.new recordStrCallback().onError(null, new IOException("no network"), 0); // the upload failed
        assertFalse(rec.isBeginRecord());
        assertEquals(-1, ((RetInfo) ((Map) got.get(got.size() - 1)).get("retInfo")).getCode().intValue());
    }

    @Test
    public void playbackStateFollowsPlayPauseAndResume() throws Exception {
        // The shadow player plays only sources it has media info for; this one gets a length of
        // 60000 ms.
        String url = server.baseUrl() + "/upfiles/1.amr";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        api.playR(url, "v1");
        // Playback starts asynchronously, so the state is polled.
        await("playing", () -> "true".equals(api.isRPlaying()));
        api.pauseR();
        ShadowLooper.idleMainLooper();
        // When paused, the player reads as not playing but paused; resumeR turns both back.
        assertEquals("false", api.isRPlaying());
        assertEquals("true", api.isRPause());
        api.resumeR();
        ShadowLooper.idleMainLooper();
        assertEquals("true", api.isRPlaying());
        assertEquals("false", api.isRPause());
        // No media info is registered for this source, so it fails to play and both states read
        // false afterwards.
        api.playR(server.baseUrl() + "/upfiles/none.amr", "v2"); // a source that cannot be played
        ShadowLooper.idleMainLooper();
        assertEquals("false", api.isRPlaying());
        assertEquals("false", api.isRPause());
    }

    /** The grey frame the camera would give of a code drawn by zxing's writer. */
    static byte[] frame(String text, BarcodeFormat format, int w, int h) throws Exception {
        // Draws the code into a w×h matrix with zxing's writer.
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        byte[] y = new byte[w * h];
        // Builds row-major grey bytes: index i is pixel (i % w, i / w), with dark modules 0 and
        // light ones 255; for w = 200, i = 450 is pixel (50, 2).
        for (int i = 0; i < y.length; i++) y[i] = (byte) (m.get(i % w, i / w) ? 0 : 255);
        return y;
    }

    /** The scan screen the app opened: shows it the frame (null: the user goes back) and hands its result back. */
    void scan(byte[] frame, int w, int h, boolean isBarcode) throws Exception {
        // Lets the bridge call's posted work start the scan screen.
        ShadowLooper.idleMainLooper();
        // The request the activity made with startActivityForResult; its intent opens the scan
        // screen.
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(new ComponentName(act, ScanActivity.class), asked.intent.getComponent());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, asked.intent).setup().get();
        ZingZXingView view = scan.findViewById(R.id.scan_view);
        if (frame != null) {
            // A frame of all zeros decodes to nothing and leaves the screen open.
            assertNull(view.handFrame(new byte[w * h], w, h)); // nothing in sight yet
            if (isBarcode) {
                assertNull(view.handFrame(frame, w, h)); // the QR style reads no barcode
                // A barcode needs the other scan style, which the style button switches to.
                scan.findViewById(R.id.scan_style).performClick();
            }
            // The drawn code now decodes, and the screen finishes with its result.
            assertTrue(view.handFrame(frame, w, h) != null);
            assertTrue(scan.isFinishing());
        } else {
            scan.onBackPressed();
        }
        // Hands the scan screen's result code and intent back to the activity as its activity
        // result.
        shadowOf(act).receiveResult(asked.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    @Test
    public void scannedCodesGoToTheWaitingCallback() throws Exception {
        // The page asks first, so the code goes to q1 as soon as it is read.
        api.androidCB("getQrRet", "", "q1");
        scan(frame("https://shop.example/t?id=7", BarcodeFormat.QR_CODE, 200, 200), 200, 200, false);
        assertEquals("https://shop.example/t?id=7", answer("q1").get("qrRet"));

        api.startBarCodeScanner(); // the result waits for the page to ask
        scan(frame("690123456789", BarcodeFormat.CODE_128, 320, 80), 320, 80, true);
        // Asked for after the scan: the stored barcode is answered to q2.
        api.getQrRet("", "q2");
        assertEquals("690123456789", answer("q2").get("qrRet"));

        api.getQrRet("", "q3"); // no code: the user left the scan screen
        scan(null, 0, 0, false);
        assertEquals(-1, code(answer("q3")));
    }

    /**
     * The last printer list and prompt seen, so each pick waits for new ones rather than reusing
     * those of the previous job.
     */
    PopupWindow popup;
    Dialog confirm;

    /** The user picks the printer in the app's list and says to print (or goes back from the prompt). */
    void pickPrinterAndConfirm(boolean print) throws Exception {
        PopupWindow before = popup;
        // Waits for a popup that differs from the last one and is showing.
        await("printer list", () -> (popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != before && popup.isShowing());
        ListView lv = popup.getContentView().findViewById(R.id.lv_bluetooth);
        // Clicks the first device in the list, the one reported by discovery.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Dialog prev = confirm;
        // Progress dialogs are skipped; only a new, showing prompt counts.
        await("print confirm", () -> (confirm = ShadowDialog.getLatestDialog()) != prev && !(confirm instanceof ProgressDialog) && confirm.isShowing());
        if (print) {
            ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            // Cancelling the prompt is the user going back.
            confirm.cancel();
        }
    }

    static String label(int i) {
        // The i-th label the print service sent, base64-decoded to text.
        return new String(Base64.decode(GpPrintService.sentLabel().get(i), Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void pageLabelsArePrintedOnThePrinterPicked() throws Exception {
        // A print service built here; its binder is returned to bindService calls for its
        // component, so the activity talks to this instance.
        GpPrintService printer = Robolectric.buildService(GpPrintService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(act, GpPrintService.class), printer.onBind(new Intent()));
        // Labels from earlier tests are dropped, so indexes start at 0.
        GpPrintService.clearSent();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        api.printBarStr(""); // an empty code prints nothing
        api.printQrUrl("https://shop.example/q/1");
        ShadowLooper.idleMainLooper();
        // A device reported through the found and finished discovery broadcasts, after which the
        // list can be shown.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("GP-58");
        act.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        act.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        pickPrinterAndConfirm(true);
        // Only one label arrives, so the empty barcode call added none.
        await("qr label", () -> GpPrintService.sentLabel().size() == 1);
        // The label text holds the QRCODE command with the URL.
        assertTrue(label(0), label(0).contains("QRCODE 5,5,L,4,A,0,\"https://shop.example/q/1\""));

        api.printQrUrl("https://shop.example/q/2");
        pickPrinterAndConfirm(false); // back from the prompt: the next job prompts again
        // The empty item between the commas is skipped, giving two labels and 3 in all.
        api.printBarStrBulk("A100,,B200");
        pickPrinterAndConfirm(true);
        await("bar labels", () -> GpPrintService.sentLabel().size() == 3);
        assertTrue(label(1), label(1).contains("\"A100\""));
        assertTrue(label(2), label(2).contains("\"B200\""));
        // The last label is a barcode, so the cancelled QR job printed nothing.
        assertFalse(label(2).contains("QRCODE"));
    }
}
