/*
 * Hosts the app's main web page and serves the native side of its JavaScript bridge. initView
 * builds ZWebView with its clients and a JsInterface that posts requests to the main-thread
 * handler. handleMsg and handleCaptureMsg turn those message codes into reloads, maps, recording,
 * playback, scanning, printing and picture jobs. Results come back through onActivityResult, RxBus
 * events and two broadcast receivers, and end in a JavaScript callback keyed by the page's cbId.
 * Alerts from intents wait in pendingAlert until loadUrlOk.
 */
package com.pelvelio.zingmsg.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.rxbus2.RxBus;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.evt.EventEntity;
import com.pelvelio.zingmsg.exception.RetInfo;
import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.record.Recorder;
import com.pelvelio.zingmsg.service.ServiceConstants;
import com.pelvelio.zingmsg.service.WorkerService;
import com.pelvelio.zingmsg.service.WorkerServiceConstants;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.JsUtils;
import com.pelvelio.zingmsg.tools.Localizer;
import com.pelvelio.zingmsg.tools.MediaHelper;
import com.pelvelio.zingmsg.tools.NetUtils;
import com.pelvelio.zingmsg.tools.PrinterUtil;
import com.pelvelio.zingmsg.tools.ServiceManager;
import com.pelvelio.zingmsg.tools.ToastU;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.web.JsInterface;
import com.pelvelio.zingmsg.web.ZWebView;
import com.pelvelio.zingmsg.web.client.ZWebChromeClient;
import com.pelvelio.zingmsg.web.client.ZWebViewClient;
import com.pelvelio.zingmsg.web.download.CancelDownloadRecipient;
import com.pelvelio.zingmsg.web.download.DownloadListener;
import com.pelvelio.zingmsg.web.download.DownloadingListener;
import com.pelvelio.zingmsg.web.inter.IWebPageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;

/**
 * The launcher: the page (Constants.getMainUrl) in a WebView with the MHAppapi bridge
 * (JsInterface), whose Handler messages it answers; starts AlertService and the page-package check.
 */
public class WebViewActivity extends BaseActivity implements IWebPageView {

    private static final String TAG = "WebViewActivity";

    /** JsInterface's handler codes answered here; the capture codes go to handleCaptureMsg. */
    public static final int MSG_RELOAD = 190;
    /**
     * MSG_TIME_LOAD carries the timeout in seconds in msg.obj; MSG_OPEN_LOCATION carries a Map
     * with lat, lon, zoom and name.
     */
    public static final int MSG_TIME_LOAD = 4050;
    public static final int MSG_OPEN_LOCATION = 4020;

    /** The page's function told of an alert the screen was opened for. */
    public static final String ALERT_CALL_BACK_NAME = "window.MHAppJSBridge.onAppAlert";

    /** Runtime permissions the page's jobs need (location, saving files). */
    static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
    };

    WebView webView;
    ZWebView zWebView;
    JsInterface jsInterface;
    ProgressBar progressBar;
    FrameLayout videoFullView;
    View errView;

    /**
     * Runs handleMsg on the main thread, so bridge jobs touch views and the WebView on the UI
     * thread whatever thread posted them.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), this::handleMsg);
    /**
     * Posted by startTimeLoad and removed by timeLoadOk; if it fires, the page did not confirm in
     * time and is reloaded.
     */
    private final Runnable timeLoadTimeout = () -> {
        LogUtil.error("timeLoad timeout, reload", TAG);
        zWebView.reload();
    };
    /**
     * Set only by loadUrlOk; until then procIntent keeps the alert in pendingAlert instead of
     * calling the page.
     */
    private boolean isPageLoaded;
    private String pendingAlert;
    private boolean isReceiverReg;

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        videoFullView = findViewById(R.id.video_full_view);
        errView = findViewById(R.id.err_view);
        findViewById(R.id.err_retry).setOnClickListener(v -> netErrRetry());

        // The clients and listeners are set here, before initData loads the URL.
        zWebView = new ZWebView(this, webView, this, ZWebView.Engine.WEBVIEW);
        zWebView.initWebViewSetting();
        if (zWebView.isNeedSetWebViewClient()) {
            zWebView.setWebViewClient(new ZWebViewClient(this));
        }
        zWebView.setWebChromeClient(new ZWebChromeClient(this));
        zWebView.setDownloadListener(downloadListener, downloadingListener);
        zWebView.initOnLongClickListener();

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // JsInterface gets the handler, so the page's calls reach this activity as messages; the
        // decoded launcher icon is passed along with the WeChat API object.
        jsInterface = new JsInterface(this, zWebView, handler, AppData.getInstance(),
                WXAPIFactory.createWXAPI(this, Constants.getAPP_ID(), true), thumb, new Localizer(this), this);
    }

    @Override
    protected void initData() {
        // Receivers go first, so the version check started below cannot finish before bizReceiver
        // is listening.
        registerReceivers();
        subscribeCapture();
        askPermissions();
        ServiceManager.getInstance().startAlertServiceSave(this);
        Intent check = new Intent(this, WorkerService.class);
        check.putExtra("DOWHAT_KEY", WorkerServiceConstants.REQUEST_CHECK_VERSION);
        startService(check);

        // procIntent runs before the page loads, so an alert from the launch intent is kept and
        // sent after loadUrlOk.
        procIntent(getIntent());
        AppData app = AppData.getInstance();
        zWebView.loadUrl(Constants.getMainUrl(), app != null ? app.getToken() : null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; the new alert is sent at once when the page has
        // already loaded.
        setIntent(intent);
        procIntent(intent);
    }

    @Override
    protected void netErrRetry() {
        // Hides the error view before reloading; showErrPage shows it again if the reload fails
        // too.
        errView.setVisibility(View.GONE);
        zWebView.reload();
    }

    /** Handler of JsInterface's messages. */
    boolean handleMsg(Message msg) {
        switch (msg.what) {
            case MSG_RELOAD:
                zWebView.reload();
                break;
            case MSG_TIME_LOAD:
                startTimeLoad(String.valueOf(msg.obj));
                break;
            case MSG_OPEN_LOCATION:
                openLocation((Map) msg.obj);
                break;
            default:
                handleCaptureMsg(msg);
                break;
        }
        // Returning true tells Handler the message is consumed, including codes that only get
        // logged.
        return true;
    }

    /**
     * The capture and media codes of JsInterface: recording 3080/3081, playback
     * 3040/3050/3060, scanning 150/135, page label printing 171/172/173, environment check 4070.
     */
    void handleCaptureMsg(Message msg) {
        switch (msg.what) {
            case 3080:
                startRecord();
                break;
            case 3081:
                stopRecord(msg.obj);
                break;
            case 3040:
                // msg.obj must be a Map with a "url" entry; any other object fails the cast.
                MediaHelper.playSound(((Map<String, String>) msg.obj).get("url"));
                break;
            case 3050:
                MediaHelper.resume();
                break;
            case 3060:
                MediaHelper.pause();
                break;
            case 150:
                // A fresh scan request drops any result left from an earlier scan, so getQrRet
                // cannot receive a stale code.
                qrRet = null;
                openScan();
                break;
            case 135:
                askQrRet((String) msg.obj);
                break;
            case 171:
                // The print jobs go to the PrinterUtil instance; their answers come back later
                // through printerReceiver.
                PrinterUtil.getInstance(this).printQRUrl((String) msg.obj);
                break;
            case 172:
                PrinterUtil.getInstance(this).printBarUrl((String) msg.obj);
                break;
            case 173:
                PrinterUtil.getInstance(this).printBarUrlBulk((String) msg.obj);
                break;
            case 4070:
                envCheckCamera((Map) msg.obj);
                break;
            default:
                LogUtil.error("handler: no job for msg " + msg.what, TAG);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is routed by request code; codes not listed in onCaptureResult are ignored.
        onCaptureResult(requestCode, resultCode, data);
    }

    // ---- capture: pictures, environment check, recording, playback, scanning ----------

    /** Request codes of the scan screen and of the environment check's camera step. */
    static final int REQUEST_SCAN = 150;
    static final int REQUEST_ENV_CHECK = 4070;

    private Recorder recorder;
    /** The callback waiting for the recording being stopped. */
    private String recordCbId;
    /** The callback waiting for a scan (getQrRet), and a scan result no callback has taken yet. */
    private String qrCbId;
    private String qrRet;
    private boolean isScanning;
    /** The environment check waiting for its picture (cardContactId, companyId, cbId). */
    private Map envCheckPara;
    private Subscription uploadSubscription;

    /** The page is answered when a picture upload (ImgStrCallback) or an environment check ends. */
    private void subscribeCapture() {
        // Events arrive on whatever thread posted them, such as the pool thread in
        // onEnvCheckPicture, and are moved to the UI thread because answering calls into the
        // WebView.
        uploadSubscription = RxBus.getDefault().toObservable(EventEntity.class)
                .subscribe(evt -> runOnUiThread(() -> onUploadEvent(evt)));
    }

    private void releaseCapture() {
        // Unsubscribing keeps events posted after destroy from reaching the destroyed WebView.
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        if (recorder != null) {
            recorder.rChangePage();
        }
        MediaHelper.release();
        PrinterUtil printerUtil = PrinterUtil.getInstance(null);
        if (printerUtil != null) {
            printerUtil.clean();
        }
    }

    private void answerPage(String cbId, Map dataMap) {
        try {
            JsUtils.jsCall(JsUtils.getCallBackRet(cbId, dataMap), JsInterface.CALL_BACK_NAME, zWebView);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    private void answerPageErr(String cbId) {
        // With no cbId the page is not waiting, so nothing is sent.
        if (StringUtils.isNotEmpty(cbId)) {
            try {
                JsUtils.callBackRetErr(cbId, zWebView);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    private static String cbIdOf(String jsPara) {
        // Reads cbId from the page's JSON parameters: {"cbId":"7","type":"img"} gives "7"; empty
        // text or a result without cbId gives null.
        Map map = StringUtils.isEmpty(jsPara) ? null : JSONU.stringToJSON(jsPara, Map.class);
        return map != null && map.get("cbId") != null ? String.valueOf(map.get("cbId")) : null;
    }

    private void onCaptureResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 110, 111 and 909 are the picture requests described at onPictureResult.
            case 110:
            case 111:
            case 909:
                onPictureResult(resultCode, data);
                break;
            case REQUEST_ENV_CHECK:
                onEnvCheckPicture(resultCode, data);
                break;
            case REQUEST_SCAN:
                onScanResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    /** uploadImg (111), cameraImg (110), cameraOnly (909): the picked file goes to FILE_UPLOAD_URL. */
    private void onPictureResult(int resultCode, Intent data) {
        String jsPara = data != null ? data.getStringExtra(PictureSelector.EXTRA_JS_PARA) : null;
        List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
        LogUtil.debug("onPictureResult " + resultCode + " " + medias.size() + " " + jsPara, TAG);
        // A cancelled pick or an empty result sends an error to the page's callback.
        if (resultCode != RESULT_OK || medias.isEmpty()) {
            answerPageErr(cbIdOf(jsPara));
            return;
        }
        RetInfo ret;
        try {
            // Any exception becomes the system retInfo with code -1.
            ret = NetUtils.procImg(medias.get(0), jsPara);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
        }
        String cbId = cbIdOf(jsPara);
        // A code of 1 sends nothing here, leaving the answer to the upload-finished event in
        // onUploadEvent; any other code answers the callback at once with its retInfo.
        if (ret.getCode() != 1 && StringUtils.isNotEmpty(cbId)) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("retInfo", ret);
            answerPage(cbId, dataMap);
        }
    }

    private void onUploadEvent(EventEntity evt) {
        if (evt.code == ServiceConstants.ACTION_UPLOAD_IMG_FINISH) {
            String cbId = cbIdOf((String) evt.data.get("jsPara"));
            if (StringUtils.isEmpty(cbId)) {
                LogUtil.error("upload end without callback " + evt.data, TAG);
                return;
            }
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("isApp", "true");
            String servRet = (String) evt.data.get("servRet");
            // isSuccess tells whether the server text parsed to a Map: an empty servRet gives
            // isSuccess false and no data key.
            Map resMap = StringUtils.isEmpty(servRet) ? null : JSONU.stringToJSON(servRet, Map.class);
            dataMap.put("isSuccess", resMap != null);
            if (resMap != null) {
                dataMap.put("data", resMap);
            }
            answerPage(cbId, dataMap);
        } else if (evt.code == ServiceConstants.ACTION_UPLOAD_IMG_FINISH_ENV_CHECK) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("retInfo", evt.data.get("retInfo"));
            // The cbId was taken from envCheckPara in onEnvCheckPicture and carried in the event.
            answerPage((String) evt.data.get("cbId"), dataMap);
        }
    }

    /** envCheckUpdate (4070): a picture from the camera, then NetUtils.procEnvCheckImg. */
    private void envCheckCamera(Map paramsMap) {
        // Kept for onEnvCheckPicture; a second call before the result replaces the first request's
        // parameters.
        envCheckPara = paramsMap;
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .compress(true)
                .compressSavePath(FileHub.TEMP_PATH)
                .minimumCompressSize(100)
                .synOrAsy(true)
                .forResult(REQUEST_ENV_CHECK, JSONU.toJsonStr(paramsMap));
    }

    private void onEnvCheckPicture(int resultCode, Intent data) {
        final Map para = envCheckPara;
        // Cleared before use, so a repeated or late result with this code finds null and returns
        // without answering.
        envCheckPara = null;
        if (para == null) {
            return;
        }
        final String cbId = (String) para.get("cbId");
        List<LocalMedia> medias = PictureSelector.obtainMultipleResult(data);
        if (resultCode != RESULT_OK || medias.isEmpty()) {
            answerPageErr(cbId);
            return;
        }
        LocalMedia media = medias.get(0);
        final Map<String, String> param = new HashMap<>();
        param.put("cardContactId", (String) para.get("cardContactId"));
        param.put("companyId", (String) para.get("companyId"));
        // The compressed copy is uploaded when the picker made one, otherwise the original
        // picture.
        param.put("fullPathName", media.isCompressed() ? media.getCompressPath() : media.getPath());
        // The upload blocks, so it runs on a pool thread and reports through RxBus; onUploadEvent
        // then answers the page on the UI thread.
        ThreadPool.go(() -> {
            RetInfo ret;
            try {
                ret = NetUtils.procEnvCheckImg(param);
            } catch (Exception e) {
                LogUtil.error(e, TAG);
                ret = RetInfoMsg.SYS_RET.getReadOnly(-1);
            }
            LogUtil.debug(ServiceConstants.SIGN_ENV_CHECK_UPDATE_END + " " + ret.getCode(), TAG);
            Map<String, Object> evtData = new HashMap<>();
            evtData.put("cbId", cbId);
            evtData.put("retInfo", ret);
            RxBus.getDefault().post(new EventEntity(ServiceConstants.ACTION_UPLOAD_IMG_FINISH_ENV_CHECK, evtData, 10));
        });
    }

    /** startRecord (3080): the page's recorder, in interface mode. */
    private void startRecord() {
        // One recorder is made on first use and reused by later calls; releaseCapture calls its
        // rChangePage on destroy.
        if (recorder == null) {
            AppData app = AppData.getInstance();
            recorder = new Recorder(this, Recorder.RECORD_MODE_WX_INTERFACE,
                    () -> recorder.sendRecordMsg(Recorder.MSG_AUDIO_PREPARED, -1), null, app != null ? app.cookie : null);
            recorder.setAudioFinishRecorderListener(new Recorder.AudioFinishRecorderListener() {
                @Override
                public void onRFinished(float seconds, String filePath, Map map) {
                    onRecordFinished(map);
                }

                @Override
                public void onRStart() {
                    LogUtil.debug("record start", TAG);
                }
            });
        }
        recorder.rStart();
    }

    /** stopRecord (3081): the page's params (a String, or jsPara and cbId from androidCB). */
    private void stopRecord(Object obj) {
        String jsPara;
        String cbId = null;
        // androidCB sends a Map with jsPara and cbId; the plain form is a String of jsPara alone,
        // which leaves no callback to answer on failure.
        if (obj instanceof Map) {
            jsPara = (String) ((Map) obj).get("jsPara");
            cbId = (String) ((Map) obj).get("cbId");
        } else {
            jsPara = (String) obj;
        }
        // Stopping is accepted while recording or while a recording is beginning; otherwise the
        // page's callback gets an error.
        if (recorder == null || !(recorder.isRecording() || recorder.isBeginRecord())) {
            LogUtil.error("stopRecord: no recording", TAG);
            answerPageErr(cbId);
            return;
        }
        // Kept before rEndOK so that onRecordFinished can route a failure to it.
        recordCbId = cbId;
        try {
            // A failure setting the params is only logged; the recording is still ended.
            recorder.setJsParam(jsPara, cbId);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        recorder.rEndOK();
    }

    /** The upload's answer carries its callbackId; a failure (retInfo) goes to the waiting callback. */
    private void onRecordFinished(Map map) {
        // A map with callbackId is already a complete callback answer and goes to the page as
        // JSON; it also clears the waiting cbId.
        if (map.containsKey("callbackId")) {
            recordCbId = null;
            JsUtils.jsCall(JSONU.toJsonStr(map), JsInterface.CALL_BACK_NAME, zWebView);
        } else if (StringUtils.isNotEmpty(recordCbId)) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("retInfo", map.get("retInfo"));
            answerPage(recordCbId, dataMap);
            recordCbId = null;
        } else {
            LogUtil.error("record finished without callback " + LogUtil.toJson(map), TAG);
        }
    }

    /** startBarCodeScanner (150) and getQrRet (135) share one scan screen. */
    private void openScan() {
        // The flag stops a second ScanActivity while one is open, so startBarCodeScanner and
        // getQrRet asked together share one scan; onScanResult clears it.
        if (!isScanning) {
            isScanning = true;
            startActivityForResult(new Intent(this, ScanActivity.class), REQUEST_SCAN);
        }
    }

    /** The kept result answers at once; else the callback waits for the scan. */
    private void askQrRet(String cbId) {
        // A kept result is handed over once and cleared, so the next getQrRet opens the scanner
        // again.
        if (qrRet != null) {
            answerQr(cbId, qrRet);
            qrRet = null;
        } else {
            qrCbId = cbId;
            openScan();
        }
    }

    private void onScanResult(int resultCode, Intent data) {
        isScanning = false;
        // A cancel or a camera error gives a null code.
        String code = resultCode == RESULT_OK && data != null ? data.getStringExtra(ScanActivity.EXTRA_RESULT) : null;
        String cbId = qrCbId;
        qrCbId = null;
        LogUtil.debug("onScanResult " + code + " " + cbId, TAG);
        // With no waiting callback the scan came from startBarCodeScanner: a non-empty code is
        // kept for the next getQrRet, and an empty one clears any kept code.
        if (cbId == null) {
            qrRet = StringUtils.isEmpty(code) ? null : code;
        } else if (StringUtils.isEmpty(code)) {
            // A waiting callback gets an error when the scan produced nothing.
            answerPageErr(cbId);
        } else {
            answerQr(cbId, code);
        }
    }

    private void answerQr(String cbId, String code) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("qrRet", code);
        answerPage(cbId, dataMap);
    }

    /** The page asks to be reloaded when it has not said timeLoadOk within sec seconds. */
    private void startTimeLoad(String sec) {
        // Only one timeout is pending at a time; a new request replaces the old one.
        handler.removeCallbacks(timeLoadTimeout);
        try {
            // sec may be fractional: "2.5" waits 2500 ms. A null obj becomes "null", fails to
            // parse, and leaves no timeout running.
            handler.postDelayed(timeLoadTimeout, (long) (Double.parseDouble(sec) * 1000));
        } catch (NumberFormatException e) {
            LogUtil.error("timeLoad bad sec " + sec, TAG);
        }
    }

    public void timeLoadOk() {
        LogUtil.debug("timeLoadOk", TAG);
        // Cancels the pending reload; with none pending it does nothing.
        handler.removeCallbacks(timeLoadTimeout);
    }

    /** The page has loaded (JsInterface.loadOk). */
    public void loadUrlOk() {
        LogUtil.debug("loadUrlOk", TAG);
        // Posted to the UI thread because it touches views and the WebView.
        runOnUiThread(() -> {
            isPageLoaded = true;
            hideProgressBar();
            errView.setVisibility(View.GONE);
            showWebView();
            // The page can take alerts from now on, so one kept from an earlier intent is sent
            // here.
            sendPendingAlert();
        });
    }

    public void showErrPage(ZWebView view, String why) {
        LogUtil.error("showErrPage " + why, TAG);
        hideProgressBar();
        // The error view stays until netErrRetry or a successful load hides it.
        errView.setVisibility(View.VISIBLE);
    }

    private void openLocation(Map jsPara) {
        Object lat = jsPara.get("lat"), lon = jsPara.get("lon");
        String name = StringUtils.defaultString((String) jsPara.get("name"));
        // Builds a geo URI: lat 31.2, lon 121.5, zoom 15 and name "Main St" give
        // geo:31.2,121.5?z=15&q=31.2,121.5(Main%20St); a missing lat, lon or zoom appears as
        // "null".
        Uri uri = Uri.parse("geo:" + lat + "," + lon + "?z=" + jsPara.get("zoom")
                + "&q=" + lat + "," + lon + "(" + Uri.encode(name) + ")");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            ToastU.show(this, getString(R.string.no_map_app));
        }
    }

    /** The alertAction (notification) and alertMsgR (push) extras go to the page. */
    private void procIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String alertAction = intent.getStringExtra("alertAction");
        String alertMsgR = intent.getStringExtra("alertMsgR");
        if (StringUtils.isEmpty(alertAction) && StringUtils.isEmpty(alertMsgR)) {
            return;
        }
        LogUtil.debug("procIntent " + alertAction + " " + alertMsgR, TAG);
        // Both extras go to the page as one JSON object; a missing one is put in as null.
        Map<String, String> alert = new HashMap<>();
        alert.put("alertAction", alertAction);
        alert.put("alertMsgR", alertMsgR);
        // Only the latest alert is kept; one arriving before the page loads replaces any earlier
        // unsent alert.
        pendingAlert = JSONU.toJsonStr(alert);
        if (isPageLoaded) {
            sendPendingAlert();
        }
    }

    private void sendPendingAlert() {
        if (pendingAlert != null) {
            JsUtils.jsCall(pendingAlert, ALERT_CALL_BACK_NAME, zWebView);
            // Cleared after sending, so each alert reaches the page once.
            pendingAlert = null;
        }
    }

    private void askPermissions() {
        // Below Android 6 these permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        for (String p : PERMISSIONS) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                // Any one missing permission triggers a request for the whole list, once per call.
                requestPermissions(PERMISSIONS, 1);
                return;
            }
        }
    }

    /** Page-package check finished (WorkerService, CheckVueTask). */
    final BroadcastReceiver bizReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dowhat = intent.getStringExtra("DOWHAT_KEY");
            if (WorkerServiceConstants.ACTION_VERSION_CHECK_FINISH.equals(dowhat)) {
                // CheckVueTask.sendCheckFinish repeats its broadcast until this flag is cleared
                ZUtil.putString(context, "checkverflag", "");
                String data = intent.getStringExtra("DATA_KEY");
                LogUtil.debug("version check finish " + data, TAG);
                // Only the DATA_KEY value "REFLASH" reloads the page; any other value just ends
                // the check.
                if ("REFLASH".equals(data)) {
                    zWebView.reload();
                }
            } else if (WorkerServiceConstants.ACTION_VERSION_CHECK_SERVICE_REQUEST_ERROR.equals(dowhat)) {
                LogUtil.error("version check request error " + intent.getStringExtra("DATA_KEY"), TAG);
            }
        }
    };

    /** PrinterUtilService's answers, to the page callbacks JsInterface keeps in cbIdEvtMap. */
    final BroadcastReceiver printerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String dowhat = intent.getStringExtra("DOWHAT_KEY");
            String data = intent.getStringExtra("DATA_KEY");
            LogUtil.debug("printer rev " + dowhat + " " + data, TAG);
            // Without a kind of answer or the callback map there is nothing to route to, so the
            // broadcast is dropped.
            if (dowhat == null || JsInterface.cbIdEvtMap == null) {
                return;
            }
            switch (dowhat) {
                case "PRINTER_CONNECT_OK":
                    answerPrinter(JsInterface.CON_PRINTER_CBID_KEY, 1, null);
                    break;
                case "PRINTER_CONNECT_ERR":
                    answerPrinter(JsInterface.CON_PRINTER_CBID_KEY, -1, null);
                    break;
                case "GET_PRINTER_CON_STATUS":
                    answerPrinter(JsInterface.GET_PRINTER_CON_STATUS_KEY, 1, data);
                    break;
                case "GET_CACHE_PRINTER_INFO":
                case "PRINTER_BLUETOOTH_SEARCH_END":
                    answerPrinter(JsInterface.GET_PRINTER_INFO_CBID_KEY, 1, data);
                    break;
                case "PRINTER_NO_BLUETOOTH":
                    // The negative codes select the print retInfo for no Bluetooth and Bluetooth
                    // switched off; the data string is passed to the page as received.
                    answerPrinter(JsInterface.GET_PRINTER_INFO_CBID_KEY, -16001, data);
                    break;
                case "PRINTER_BLUETOOTH_NEED_OPEN":
                    answerPrinter(JsInterface.GET_PRINTER_INFO_CBID_KEY, -16002, data);
                    break;
                case "PRINTER_SEARCH_ERR":
                    answerPrinter(JsInterface.GET_PRINTER_INFO_CBID_KEY, -1, data);
                    break;
                default:
                    break;
            }
        }
    };

    private void answerPrinter(String cbKey, int code, String data) {
        // remove takes the cbId out of the map, so each kept callback is answered once and later
        // broadcasts of the same kind are dropped until the page asks again.
        String cbId = JsInterface.cbIdEvtMap.remove(cbKey);
        if (StringUtils.isEmpty(cbId)) {
            return;
        }
        try {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("retInfo", RetInfoMsg.PRINT_RET.getReadOnly(code));
            dataMap.put("data", data);
            JsUtils.jsCall(JsUtils.getCallBackRet(cbId, dataMap), JsInterface.CALL_BACK_NAME, zWebView);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    private void registerReceivers() {
        // Guards against registering the same receivers twice.
        if (isReceiverReg) {
            return;
        }
        // both come from the app's own service side, which may run in its own process
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a receiver must declare whether it is exported; not exported means
            // only this app or the system can send to it.
            registerReceiver(bizReceiver, new IntentFilter("BROADCAST_ZINGBIZ"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(printerReceiver, new IntentFilter("BC_ZING_PRINTER_SEND"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bizReceiver, new IntentFilter("BROADCAST_ZINGBIZ"));
            registerReceiver(printerReceiver, new IntentFilter("BC_ZING_PRINTER_SEND"));
        }
        isReceiverReg = true;
    }

    final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public boolean onStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            ToastU.show(WebViewActivity.this, getString(R.string.download_start));
            return false;
        }

        @Override
        public void onResult(String path, String url, Throwable e) {
            ToastU.show(WebViewActivity.this, path != null ? getString(R.string.file_saved, path) : getString(R.string.file_fail));
        }
    };

    final DownloadingListener downloadingListener = new DownloadingListener() {
        @Override
        public void onBindService(String url, CancelDownloadRecipient recipient) {
            LogUtil.debug("download begin " + url, TAG);
        }

        @Override
        public void onProgress(String url, long loaded, long length) {
            // Percent in long arithmetic: 512 of 2048 bytes gives 25; an unknown length (zero or
            // less) holds the bar at 50.
            startProgress(length > 0 ? (int) (loaded * 100 / length) : 50);
        }
    };

    @Override
    public void startProgress(int newProgress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(newProgress);
        // A finished load or download hides the bar.
        if (newProgress >= 100) {
            hideProgressBar();
        }
    }

    @Override
    public void showVideoFullView() {
        videoFullView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideVideoFullView() {
        // Drops the full-screen view added by fullViewAddView before hiding its container.
        videoFullView.removeAllViews();
        videoFullView.setVisibility(View.GONE);
    }

    @Override
    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideWebView() {
        webView.setVisibility(View.INVISIBLE);
    }

    /** No bridge method takes image clicks; saving pictures is ZWebView's long press. */
    @Override
    public void addImageClickListener() {
    }

    @Override
    public void fullViewAddView(View view) {
        videoFullView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        zWebView.onResume();
        zWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        zWebView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending bridge messages and the page timeout are dropped first, so none runs against the
        // WebView being destroyed below.
        handler.removeCallbacksAndMessages(null);
        releaseCapture();
        if (isReceiverReg) {
            unregisterReceiver(bizReceiver);
            unregisterReceiver(printerReceiver);
            isReceiverReg = false;
        }
        // Destroyed last, after the subscription and receivers that could still call into it are
        // gone.
        zWebView.destroy();
        super.onDestroy();
    }
}
