/*
 * Bridges a WebView page to native features. The object is registered on the page as MHAppapi, and
 * each @JavascriptInterface method is a call the page can make. Calls arrive on a WebView
 * background thread. From there, work is posted to the Handler, sent to it as a Message whose what
 * code the handler dispatches on, broadcast as an Intent to printer and business receivers, or run
 * on ThreadPool or a new Thread. Results reach the page as a method's return string, or later
 * through JsUtils calls to window.MHAppJSBridge.onAndroidCB carrying the page's callback id. Two
 * static maps, reset by every constructor call, hold pending callback ids across these
 * asynchronous hops.
 */
package com.pelvelio.zingmsg.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.exception.RetInfoMsg;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.service.AlertService;
import com.pelvelio.zingmsg.task.ThreadPool;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.DLCUtils;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.JsUtils;
import com.pelvelio.zingmsg.tools.Localizer;
import com.pelvelio.zingmsg.tools.MediaHelper;
import com.pelvelio.zingmsg.tools.PrinterUtilService;
import com.pelvelio.zingmsg.tools.RomUtils;
import com.pelvelio.zingmsg.tools.ToastU;
import com.pelvelio.zingmsg.tools.ToolBox;
import com.pelvelio.zingmsg.tools.WXUtil;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.ui.AppData;
import com.pelvelio.zingmsg.ui.FileDisplayActivity;
import com.pelvelio.zingmsg.ui.WebViewActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * One instance serves one WebView and its activity. Instance fields are set in the constructor and
 * are not reassigned in this class, while the two callback maps are static and so shared by every
 * instance.
 */
public class JsInterface {

    /**
     * Prefix joined to a page callback id when the id travels inside a WX request's state or
     * extData. For example, cbId "42" becomes "cbid_42", and wxLoginV2 also puts "wxLogin" in
     * front of it.
     */
    public static final String CALL_ID_PRE = "cbid_";
    /**
     * JavaScript function that JsUtils.jsCall runs with a JSON result. androidCB's immediate
     * answers put the page's id under "callbackId" so the page can match each answer to its
     * request.
     */
    public static final String CALL_BACK_NAME = "window.MHAppJSBridge.onAndroidCB";

    /**
     * Edge length in pixels of the square thumbnails attached to WX shares. Images are scaled to
     * exactly 150x150, so the aspect ratio is not kept.
     */
    static public final int THUMB_SIZE = 150;

    private static final String TAG = "JsInterface";

    public static final String JS_PARA="JS_PARA";

    /**
     * Keys into cbIdEvtMap. Each key names one kind of pending printer request and maps to the
     * single callback id waiting for its answer, so a newer request of the same kind replaces the
     * older id.
     */
    public static final String CON_PRINTER_CBID_KEY = "CON_PRINTER_CBID_KEY";
    public static final String GET_PRINTER_CON_STATUS_KEY = "GET_PRINTER_CON_STATUS_KEY";
    public static final String GET_PRINTER_INFO_CBID_KEY = "GET_PRINTER_INFO_CBID_KEY";
    public static final String SEARCH_BT_CBID_KEY = "SEARCH_BT_CBID_KEY";

    ZWebView webView;
    Context context;
    /**
     * Handler supplied by the caller. Every Message and posted Runnable from this class goes to
     * it, and it interprets the what codes.
     */
    Handler handler;
    AppData sApp;
    /**
     * WX API handle. Where a method tests isWXAppInstalled, a null api is treated the same as WX
     * not being installed.
     */
    IWXAPI api;
    public Localizer localizer;

    /**
     * Held weakly so this bridge does not keep the activity in memory. Every use calls get() and
     * skips its work when the result is null.
     */
    WeakReference<WebViewActivity> webViewActivity;

    /**
     * Static and reset by the constructor. It is keyed by callback id, and each value holds data
     * that a later WX response can use; forgetPwdCB stores the cbId and the userName.
     */
    public static Map<String,Map<String,String>>  cbIdValMap;
    /**
     * Static and reset by the constructor. It maps one of the *_KEY constants to the callback id
     * of the pending printer request.
     */
    public static Map<String, String> cbIdEvtMap;

    /**
     * Default thumbnail bytes, built once from the constructor's bitmap. share2Wx uses them when
     * no share image is given or when fetching the image fails.
     */
    byte[] thumbData;


    /**
     * Requires a non-null thumb, because it is scaled at once. Each new instance clears both
     * static maps, which drops every callback id that an earlier instance left pending.
     */
    public JsInterface(Context context, ZWebView webView, Handler h, AppData sApp, IWXAPI api, Bitmap thumb, Localizer localizer, WebViewActivity webViewActivity) {
        this.context = context;
        this.handler = h;
        this.webView = webView;
        this.sApp = sApp;
        this.api = api;
        this.localizer = localizer;
        this.webViewActivity = new WeakReference<>(webViewActivity);
        // The app thumbnail is scaled and encoded once here, so each share does not have to repeat
        // the work.
        Bitmap bitmapThumb = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
        this.thumbData  = WXUtil.bmpToByteArray(bitmapThumb, true);
        addJavascriptInterface();

        //clear cache
        if(cbIdValMap!=null)
            cbIdValMap.clear();
        else
            cbIdValMap = new HashMap<>();
        //clear cache
        if(cbIdEvtMap!=null)
            cbIdEvtMap.clear();
        else
            cbIdEvtMap = new HashMap<>();
    }


    public void addJavascriptInterface() {
        webView.addJavascriptInterface(this, "MHAppapi");
    }

    /**
     * Handshake for the page: it returns the string "true", so a script can confirm the native
     * bridge is present.
     */
    @JavascriptInterface
    public String initAppApi(){
        LogUtil.debug("initAppApi begin",TAG);
        return "true";
    }


    @JavascriptInterface
    public void appLogDebug(String m) {
        LogUtil.debug(m,TAG+" appLogDebug: ");
    }

    /**
     * Bridge calls run on a WebView background thread, so the JavaScript evaluation is posted to
     * the handler instead. data goes to the named function as it is, with no callback id added.
     */
    @JavascriptInterface
    public void callBack(final String data, final String callBackName) {
        handler.post(new Runnable() {
            public void run() {
                JsUtils.jsCall(data, callBackName,webView);
            }
        });
    }

    /*
    url: httpurl
    params: {k1:v1,k2:v2}
     */
    @JavascriptInterface
    public void get(String getUrl, String params, final String callBackId, final String callBack, String headers) {

        // Performs an HTTP GET off the bridge thread and reports the result through
        // JsUtils.httpGetCallback on the handler. An empty url is only logged, and the page then
        // gets no callback at all.
        if(StringUtils.isNotEmpty(getUrl)) {
            // The URL passes through ZUtil before use. The token is read here on the bridge
            // thread, so a token set after this call does not affect this request.
            final String url = ZUtil.fixUrl(getUrl);
            final String token = (sApp != null)?sApp.getToken():null;

            LogUtil.debug("jsInterface get url:" + url + " params:" + params + " callBackId:" + callBackId + " callback:" + callBack + " headers:" + headers, TAG);
            // The request runs on ThreadPool, so the bridge call returns to the page immediately.
            ThreadPool.go(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, String> paramsMap = null;
                        // params is a JSON object string; for example, {"a":"1"} becomes a map
                        // with a -> 1 for the request builder. Empty params leave the map null.
                        if (StringUtils.isNotEmpty(params)) {
                            paramsMap = (Map) JSONU.Json2Map(params, null);
                        }

                        Response response;
                        // The Authorization token is added only when the page passes a headers
                        // string. Without one, the request goes out without the token.
                        if (StringUtils.isEmpty(headers)) {
                            response = OkHttpUtils.get().url(url).params(paramsMap)
                                    .build().execute();
                        } else {
                            Map<String, String> headerMap = (Map) JSONU.Json2Map(headers, null);
                            if (StringUtils.isNotEmpty(token)) {
                                // Guards against a null result from Json2Map, so the token still
                                // gets a map to go into.
                                if (headerMap == null) {
                                    headerMap = new HashMap<>();
                                }
                                headerMap.put("Authorization", token);
                            }
                            response = OkHttpUtils.get().url(url).headers(headerMap).params(paramsMap)
                                    .build().execute();
                        }

                        // Response headers are flattened to one value per name. OkHttp's
                        // Headers.get returns the last value for a repeated name, so of two
                        // Set-Cookie headers only the second is kept.
                        Map<String,String> resHeader = new HashMap<>();
                        for(String name : response.headers().names()){
                            resHeader.put(name,response.headers().get(name));
                        }

                        // string() reads the whole body into memory and closes it. The status code
                        // is not checked, so the body of an error response reaches the page like
                        // any other body.
                        final String body = response.body().string();
                        // The result is handed back on the handler thread, because JsUtils drives
                        // the WebView.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                JsUtils.httpGetCallback(resHeader, body, callBackId, callBack, webView);
                            }
                        });

                    } catch (Exception e) {
                        LogUtil.error(e, TAG);
                        // the page still gets its callback: no headers and no body
                        handler.post(() -> JsUtils.httpGetCallback(new HashMap<>(), null, callBackId, callBack, webView));
                    }
                }
            });

        }else {
            LogUtil.error("js interface get null url", TAG);
        }
    }

    /**
     * Returns "" instead of null when there is no AppData, so the page always receives a string.
     */
    @JavascriptInterface
    public String getToken(){
        return (sApp != null)?sApp.getToken():"";
    }

    @JavascriptInterface
    public void setToken(String token){
        // Stores the token through AppData with "jsinter" as the source tag. The call is ignored
        // when sApp is null.
        LogUtil.debug("setToken", TAG);
        if(sApp != null){
            sApp.setToken(token,"jsinter");
        }
    }


    @JavascriptInterface
    public void startRecord(String jsArgs){

        try{
            // Sends the raw JSON argument to the handler as what 3080. When the handler is null,
            // nothing is sent and the page is not told.
            LogUtil.debug("startRecord begin " + jsArgs,TAG);
            if(handler != null){
                Message msg = Message.obtain();
                msg.obj = jsArgs;
                msg.what = 3080;
                handler.sendMessage(msg);
                LogUtil.debug(" startRecord send msg :"+jsArgs,TAG);
            }
        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    @JavascriptInterface
    public void stopRecord(String jsArgs){

        try{
            // Sends what 3081 with the raw string as obj. stopRecordCB uses the same code with a
            // Map as obj, so the handler's 3081 branch receives either type.
            LogUtil.debug("stopRecord begin " + jsArgs,TAG);
            if(handler != null){
                Message msg = Message.obtain();
                msg.obj = jsArgs;
                msg.what = 3081;
                handler.sendMessage(msg);
                LogUtil.debug(" stopRecord send msg :"+jsArgs,TAG);
            }
        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    /**
     * Callback variant reached through androidCB. Its obj is a Map with "jsPara" and "cbId", for
     * example {jsPara: "...", cbId: "5"}, so whatever handles 3081 can answer the page.
     */
    public void stopRecordCB(String jsArgs, String cbId){
        try{
            LogUtil.debug("stopRecord begin " + jsArgs,TAG);
            if(handler != null){
                Message msg = Message.obtain();
                Map<String ,String> msgData = new HashMap<>();
                msgData.put("jsPara", jsArgs);
                msgData.put("cbId", cbId);
                msg.obj = msgData;
                msg.what = 3081;
                handler.sendMessage(msg);
                LogUtil.debug(" stopRecord send msg :"+jsArgs,TAG);
            }
        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }


    @JavascriptInterface
    public void playR(String url, String recordId){

        // url and recordId go into a map under what 3040 exactly as given, including nulls.
        if(handler != null){
            Map<String ,String> msgData = new HashMap<>();
            msgData.put("url", url);
            msgData.put("recordId", recordId);
            Message msg = Message.obtain();
            msg.obj = msgData;
            msg.what = 3040;
            handler.sendMessage(msg);
            LogUtil.debug(" playRecord url :"+url+" "+recordId,TAG);
        }
    }

    @JavascriptInterface
    public void pauseR(){

        // Sends what 3060 with an empty map as obj, since no arguments are needed.
        if(handler != null){
            Map<String ,String> msgData = new HashMap<>();
            Message msg = Message.obtain();
            msg.obj = msgData;
            msg.what = 3060;
            handler.sendMessage(msg);
            LogUtil.debug(" pauseRecord " ,TAG);
        }
    }


    @JavascriptInterface
    public void resumeR(){

        // Sends what 3050 with an empty map, in the same shape as pauseR.
        if(handler != null){
            Map<String ,String> msgData = new HashMap<>();
            Message msg = Message.obtain();
            msg.obj = msgData;
            msg.what = 3050;
            handler.sendMessage(msg);
            LogUtil.debug(" resumeRecord " ,TAG);
        }
    }

    @JavascriptInterface
    public String isRPause(){
        // Reads the static MediaHelper.isPause flag directly and returns "true" or "false".
        return String.valueOf(MediaHelper.isPause);
    }

    @JavascriptInterface
    public String isRPlaying(){
        return String.valueOf(MediaHelper.isPlaying());
    }


    @JavascriptInterface
    public String getAppInfo(){
        // Builds a JSON map and returns it in json2pb form. isApp is always "1". duid is added
        // only while the activity is alive and ZUtil returns a value. When json2pb fails or
        // returns empty, the page receives "".
        String ret = null;
        Map<String, String> retMap = new HashMap<>();
        retMap.put("isApp","1");

        try{

            WebViewActivity activityMain = webViewActivity.get();
            if(activityMain != null) {

                String duid = ZUtil.getDevUid(activityMain, "diuecivedgsmgniz", true);
                if (StringUtils.isNotEmpty(duid)) {
                    retMap.put("duid", duid);
                }
            }

            // The push id is read even when the activity is gone, but romType then stays null and
            // pid is skipped. For example, push id "abc" with ROM type "X" gives pid "X:abc".
            String pushId = ZUtil.getPushId();

            if(StringUtils.isNotEmpty(pushId)){
                String romType = null;
                if(activityMain!=null) {
                    romType = RomUtils.getRomType(activityMain);
                }
                if(StringUtils.isNotEmpty(romType))
                    retMap.put("pid", romType+":"+pushId);
            }


        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }

        // Anything collected before an exception in the block above is still serialized, so a
        // partial map can be returned.
        String jStr = JSONU.toJsonStr(retMap);
        LogUtil.debug("getAppInfo "+jStr, TAG);

        try {
            ret = JSONU.json2pb(jStr);
        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }

        if(StringUtils.isEmpty(ret))
            ret = "";

       return ret;
    }

    @JavascriptInterface
    public void uploadImg(String jsPara) {
        try {
            LogUtil.debug("uploadImg begin " + jsPara, TAG);


            // Opens PictureSelector's gallery for exactly one image, with a camera entry and
            // compression enabled. It passes the raw jsPara and request code 111 to forResult. No
            // validation or callback happens here; the picker's result is delivered to the
            // activity.
            WebViewActivity activityMain = webViewActivity.get();
            if (activityMain != null) {
                int themeId = R.style.picture_default_style;
                PictureSelector.create(activityMain)
                        .openGallery(PictureMimeType.ofImage())
                        .theme(themeId)
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .imageSpanCount(4)
                        .selectionMode(1)
                        .previewImage(true)
                        .isCamera(true)
                        .isZoomAnim(true)
                        .enableCrop(false)
                        .compress(true)
                        .synOrAsy(true)
                        .glideOverride(160, 160)
                        .hideBottomControls(false)
                        .isGif(false)
                        .minimumCompressSize(100)
                        .forResult(111, jsPara);
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    @JavascriptInterface
    public void cameraOnly(String jsPara, final String cbId) {
        try {

            // cardContactId, companyId and bType are all required. Unparsable JSON or any empty
            // field sends an error callback at once.
            Map<String, String> paramsMap = JSONU.stringToJSON(jsPara, Map.class);

            if (paramsMap == null || TextUtils.isEmpty(paramsMap.get("cardContactId")) || TextUtils.isEmpty(paramsMap.get("companyId")) || TextUtils.isEmpty(paramsMap.get("bType"))) {
                LogUtil.error("cameraOnly param " + LogUtil.toJson(paramsMap), TAG);
                JsUtils.callBackRetErr(cbId,webView);
            } else {

                // Merging cbId into the parameters, for example giving {..., "cbId":"9"}, lets it
                // travel with request code 909 to whatever handles the camera result.
                paramsMap.put("cbId", cbId);
                String jsParaNew = JSONU.toJsonStr(paramsMap);
                LogUtil.debug("cameraOnly begin " + jsPara, TAG);


                // The compressed photo goes to FileHub.TEMP_PATH. When the activity is gone, no
                // camera opens and no callback follows.
                WebViewActivity activityMain = webViewActivity.get();
                if (activityMain != null) {
                    PictureSelector.create(activityMain)
                            .openCamera(PictureMimeType.ofImage())
                            .compress(true)
                            .compressSavePath(FileHub.TEMP_PATH)
                            .minimumCompressSize(100)
                            .synOrAsy(true)
                            .forResult(909, jsParaNew);
                }

            }
        } catch (Exception e) {
            // An exception also answers the page with an error. The nested try stops a failure
            // inside that callback from escaping the bridge call.
            LogUtil.error(e, TAG);
            try {
                JsUtils.callBackRetErr(cbId,webView);
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
    }


    @JavascriptInterface
    public void envCheckUpdate(String jsPara, final String cbId) {
        try {

           // With no network, the error callback is sent before the parameters are even parsed.
           if(!ZUtil.isNetworkConnected(context)){
                LogUtil.error("envCheckUpdate net " + jsPara, TAG);
                JsUtils.callBackRetErr(cbId,webView);
                return;
            }

            Map paramsMap = JSONU.stringToJSON(jsPara, Map.class);

            // cardContactId and companyId are required here, but bType is not, unlike in
            // cameraOnly.
            if (paramsMap == null || TextUtils.isEmpty((String)paramsMap.get("cardContactId")) || TextUtils.isEmpty((String)paramsMap.get("companyId")) ) {
                LogUtil.error("envCheckUpdate param " + LogUtil.toJson(paramsMap), TAG);
                JsUtils.callBackRetErr(cbId, webView);
            } else {

                paramsMap.put("cbId", cbId);


                // The map, now including cbId, goes to the handler as what 4070. When the handler
                // is null, neither a message nor a callback follows.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = paramsMap;
                    msg.what = 4070;
                    handler.sendMessage(msg);
                    LogUtil.debug(" envCheckUpdate send msg :" + LogUtil.toJson(paramsMap), TAG);
                }

            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            try {
                JsUtils.callBackRetErr(cbId, webView);
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
    }

    /**
     * Shared by cameraImg, which passes a null cbId, and by androidCB. Only bType is required.
     * When cbId is empty, both the error callback and the cbId entry are skipped, so a cameraImg
     * call never receives a callback. It opens the gallery with request code 110.
     */
    public void cameraImgCb(String jsPara,final String cbId) {
        try {

            Map<String, String> paramsMap = JSONU.stringToJSON(jsPara, Map.class);

            if (paramsMap == null || TextUtils.isEmpty(paramsMap.get("bType"))) {
                LogUtil.error("cameraImgCb param " + LogUtil.toJson(paramsMap), TAG);
                if(!TextUtils.isEmpty(cbId))
                    JsUtils.callBackRetErr(cbId,webView);
            } else {

                if(!TextUtils.isEmpty(cbId))
                    paramsMap.put("cbId", cbId);
                String jsParaNew = JSONU.toJsonStr(paramsMap);
                LogUtil.debug("cameraImgCb begin " + jsPara, TAG);

                WebViewActivity activityMain = webViewActivity.get();
                if (activityMain != null) {
                    int themeId = R.style.picture_default_style;
                    PictureSelector.create(activityMain)
                            .openGallery(PictureMimeType.ofImage())
                            .theme(themeId)
                            .maxSelectNum(1)
                            .minSelectNum(1)
                            .imageSpanCount(4)
                            .selectionMode(1)
                            .previewImage(true)
                            .isCamera(true)
                            .isZoomAnim(true)
                            .enableCrop(false)
                            .compress(true)
                            .synOrAsy(true)
                            .glideOverride(160, 160)
                            .hideBottomControls(false)
                            .isGif(false)
                            .minimumCompressSize(100)
                            .forResult(110, jsParaNew);
                }

            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            try {
                if(!TextUtils.isEmpty(cbId))
                    JsUtils.callBackRetErr(cbId,webView);
            } catch (Exception e1) {
                LogUtil.error(e1, TAG);
            }
        }
    }

    @JavascriptInterface
    public void cameraImg(String jsPara) {
        try {
            LogUtil.debug("cameraImg begin " + jsPara, TAG);
            // Passing null as cbId means failures here are only logged and never reported to the
            // page.
            cameraImgCb(jsPara, null);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    @JavascriptInterface
    public void saveDLCT(String key, String data, String isMd5, String ttl){
        // When isMd5 is "true", the key is replaced by its lowercase MD5 hex, which is always 32
        // characters, and the flag reaches DLCUtils as true. Any other isMd5 value keeps the key
        // as given.
        if(StringUtils.isNotEmpty(isMd5) && isMd5.equals("true")){
            key = DigestUtils.md5Hex(key);
        }
        LogUtil.debug("saveDLC key:" + key+" "+data.length(),TAG);
        // An empty ttl stores -1. Otherwise ttl is parsed as a long; for example, "3600" gives
        // 3600L.
        if(StringUtils.isNotEmpty(ttl)){
            DLCUtils.save("zingdc",key,data,"true".equals(isMd5),Long.parseLong(ttl));
        }else{
            DLCUtils.save("zingdc",key,data,"true".equals(isMd5),-1L);
        }
    }

    //key,value(ret json)
    @JavascriptInterface
    public void saveDLC(String key, String data, String isMd5){
        // Same as saveDLCT with a ttl of -1. The log line shows both the original key and the
        // stored key.
        String md5Key = key;
        if(StringUtils.isNotEmpty(isMd5) && isMd5.equals("true"))
            md5Key = DigestUtils.md5Hex(key);
        LogUtil.debug("saveDLC key:" + key+" "+md5Key,TAG);
        DLCUtils.save("zingdc",md5Key,data,"true".equals(isMd5),-1L);
    }


    @JavascriptInterface
    public String loadDLC(String key){
        // Looks the key up exactly as given, with the flag false, and never hashes it. A value
        // saved with isMd5 "true" must therefore be read with its MD5 hex key. Errors yield "".
        LogUtil.debug("getDLC key:" + key,TAG);
        String val = "";
        try{
            val = DLCUtils.getStr("zingdc", key,false);
        }catch(Exception e){
            LogUtil.error(e, TAG);
        }
        return val;
    }

    @JavascriptInterface
    public void delDLC(String key,  String isMd5){
        // Hashes the key the same way saveDLC does, so passing the same key and isMd5 removes the
        // entry that saveDLC stored.
        String md5Key = key;
        if(StringUtils.isNotEmpty(isMd5) && isMd5.equals("true"))
            md5Key = DigestUtils.md5Hex(key);
        LogUtil.debug("delDLC key:" + key+" "+md5Key,TAG);
        try{
            DLCUtils.remove("zingdc",md5Key,"true".equals(isMd5));
        }catch(Exception e){
            LogUtil.error(e, TAG);
        }
    }


    @JavascriptInterface
    public String loadDLCSync(String key){
        // Gives the same result as loadDLC; the extra try only adds logging.
        LogUtil.debug("getDLC sync key:" + key,TAG);
        String val = "";
        try{
            val = loadDLC(key);
        }catch(Exception e){
            LogUtil.error(e, TAG);
        }
        return val;
    }

    @JavascriptInterface
    public String isNetOk(){
        // Returns "true" or "false" from ZUtil's connectivity check.
        boolean isNet = ZUtil.isNetworkConnected(context);
        return String.valueOf(isNet);
    }

    @JavascriptInterface
    public void sendLog(){
        // Starts LogUtil's upload of the current log file. Nothing is reported back to the page.
        LogUtil.nowLogFile2Serv();
        LogUtil.debug("sendLog end ",TAG);
    }


    @JavascriptInterface
    public String isWxInstall(){

        // Returns {"isWxOk":"true"} only when api is non-null and reports WX installed. Otherwise
        // isWxOk is the string "false".
        Map<String, String>  ret = new HashMap<>();
        String isWxInstall = "false";
        if(api!=null && api.isWXAppInstalled())
            isWxInstall = "true";

        ret.put("isWxOk",isWxInstall);
        LogUtil.debug("isWxInstall ret:"+isWxInstall,TAG);
        return JSONU.toJsonStr(ret);
    }


    @JavascriptInterface
    public String wxBind(String data){

        // Sends a WX authorization with scope snsapi_userinfo, whose state carries the page's
        // data, or "wxBindNoCover" when data is empty. The returned {"msg":...} only says whether
        // the request was sent.
        Map<String, String>  ret = new HashMap<>();
        String msg = "no wx install";
        if(StringUtils.isEmpty(data))
            data = "wxBindNoCover";

        if(api!=null && api.isWXAppInstalled()){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = data;
            api.sendReq(req);
            msg = "wx bind exec";
        }

        LogUtil.debug("wxBind ret:"+msg,TAG);
        ret.put("msg",msg);
        return JSONU.toJsonStr(ret);
    }


    @JavascriptInterface
    public void reload(){

        LogUtil.debug("reload begin",TAG);
        // Asks the handler to reload via WebViewActivity.MSG_RELOAD.
        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = "reload";
            msg.what = WebViewActivity.MSG_RELOAD;
            handler.sendMessage(msg);
            LogUtil.debug(" reload end " ,TAG);
        }
    }

    @JavascriptInterface
    public void exitApp(){

        LogUtil.debug("exitApp begin",TAG);

        // moveTaskToBack(true) sends the whole task to the background. The activity is not
        // finished.
        WebViewActivity activityMain = webViewActivity.get();
        if(activityMain!=null){
            activityMain.moveTaskToBack(true);
        }
    }


    @JavascriptInterface
    public String wxMiniApp(String miniAppName,String path){

        // Launches a WX mini program of the release type by user name, with an optional page path.
        // msg is "empty appName", "no wx install" or "wx mini app ok", and the last only means the
        // request was sent.
        Map<String, String> ret = new HashMap<>();
        String msg = "no wx install";
        if(StringUtils.isEmpty(miniAppName)){
            msg = "empty appName";
        }else {
            if(api!=null && api.isWXAppInstalled()){
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = miniAppName; // appName
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                if(StringUtils.isNotEmpty(path)){
                    req.path = path;//'页面路径'
                }
                api.sendReq(req);

                msg = "wx mini app ok";
            }
        }

        LogUtil.debug("wxLogin ret:"+msg,TAG);
        ret.put("msg",msg);
        return JSONU.toJsonStr(ret);
    }


    @JavascriptInterface
    public String getAlertInfo(){

        // Reads the alerts first and then broadcasts a request to delete them, so the read always
        // comes before the delete request. If the read throws, the broadcast is skipped. The
        // result is "" when empty or on any exception.
        String ret;
        LogUtil.debug(" getAlertInfo begin " ,TAG);

        try{

            ret = AlertService.getAlertInfo(context);
            // alerts read, ask for their removal
            Intent intentDel = new Intent("BROADCAST_ZINGBIZ");
            intentDel.putExtra("DOWHAT_KEY", "SIGN_DEL_ALERT_BUSS");
            context.sendBroadcast(intentDel);

            if(TextUtils.isEmpty(ret))
                ret = "";

        }catch (Exception e){
            ret = "";
            LogUtil.error(e, TAG);
        }

        return ret;
    }


    @JavascriptInterface
    public void getBtInfo(String jsPara,final String cbId){

        // Stores the callback id under GET_PRINTER_INFO_CBID_KEY and asks the printer receiver for
        // its cached info. The answer comes later from whatever handles that broadcast, not from
        // this method.
        if(!TextUtils.isEmpty(cbId))
            cbIdEvtMap.put(GET_PRINTER_INFO_CBID_KEY,cbId);

        Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
        intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_GET_CACHE_INFO");
        context.sendBroadcast(intentPrinter);
        LogUtil.debug(" getBtList end " ,TAG);
    }

    @JavascriptInterface
    public void con2Bt(String jsPara,final String cbId){

        LogUtil.debug(" con2Bt begin " + jsPara+" "+cbId,TAG);
        // The callback id is stored even when jsPara is empty, but in that case no connect
        // broadcast is sent.
        if(!TextUtils.isEmpty(cbId))
            cbIdEvtMap.put(CON_PRINTER_CBID_KEY,cbId);

        if(!TextUtils.isEmpty(jsPara)){
            Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
            intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_CONNECT");
            intentPrinter.putExtra("DATA_KEY", jsPara);
            context.sendBroadcast(intentPrinter);
        }
        LogUtil.debug(" con2Bt end " ,TAG);
    }

    /**
     * Reached through androidCB. It stores the id under GET_PRINTER_CON_STATUS_KEY and requests
     * the printer status by broadcast.
     */
    public void getPrinterStatusCB(String jsPara,final String cbId){

        if(!TextUtils.isEmpty(cbId))
            cbIdEvtMap.put(GET_PRINTER_CON_STATUS_KEY,cbId);

        Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
        intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_GET_PRINTERSTATUS");
        context.sendBroadcast(intentPrinter);
        LogUtil.debug(" getPrinterStatusCB end " ,TAG);
    }


    @JavascriptInterface
    public void discon2Bt(){
        // Sends a disconnect request and keeps no callback id.
        LogUtil.debug(" discon2Bt begin " ,TAG);
        Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
        intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_DISCONNECT");
        context.sendBroadcast(intentPrinter);
        LogUtil.debug(" discon2Bt end " ,TAG);
    }

    //from service
    @JavascriptInterface
    public String getPrinterStatus(){
        // Synchronous counterpart of getPrinterStatusCB that reads PrinterUtilService directly. It
        // returns "" when context is null, the result is empty, or an error occurs.
        LogUtil.debug(" getPrinterStatus begin " ,TAG);

        String ret = "";

        if(context != null){

            try{
                ret = PrinterUtilService.getPrinterStatus(context);
                if(TextUtils.isEmpty(ret))
                    ret = "";
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        return ret;
    }


    @JavascriptInterface
    public String getErrTaskList(){
        // Returns "" when context is null, the list is empty, or reading fails.
        LogUtil.debug(" getErrTaskList begin " ,TAG);

        String ret = "";

        if(context != null){

            try{
                ret = PrinterUtilService.getErrTaskList(context);
                if(TextUtils.isEmpty(ret))
                    ret = "";
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        return ret;
    }


    @JavascriptInterface
    public void printErrTask(String taskId){
        LogUtil.debug(" printErrTask begin " +taskId,TAG);

        // A non-empty taskId is sent as DATA_KEY with the print-error-task command. An empty
        // taskId sends nothing.
        if(context != null && !TextUtils.isEmpty(taskId)){
            try{
                Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
                intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_PRINT_ERR_TASK");
                intentPrinter.putExtra("DATA_KEY", taskId);
                context.sendBroadcast(intentPrinter);
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    @JavascriptInterface
    public void addBillPrintTask(String orderId,String companyId,String billIds){
        LogUtil.debug(" addBillPrintTask begin " +orderId+" "+companyId+" "+billIds,TAG);

        // Queues a bill print by broadcast. DATA_KEY holds orderId, DATA_KEY2 holds the type
        // "PRINT_BILL", and DATA_KEY1 holds companyId, ids and tollId, where tollId repeats
        // orderId. billIds is not checked and can be empty or null in the map.
        if(context != null && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(companyId)){
            try{
                Intent intentAddTask = new Intent("BC_ZING_PRINTER_REV");
                intentAddTask.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_ADD_TASK");
                intentAddTask.putExtra("DATA_KEY", orderId);
                intentAddTask.putExtra("DATA_KEY2", "PRINT_BILL");
                Map<String,String> bussMap = new HashMap();
                bussMap.put("companyId",companyId);
                bussMap.put("ids",billIds);
                bussMap.put("tollId",orderId);
                // The map is encoded in two steps, first to JSON by getRetJsonStr and then by
                // json2pb. A failure in either step is logged and no broadcast is sent.
                String pbStr = JSONU.json2pb(JSONU.getRetJsonStr(bussMap));
                intentAddTask.putExtra("DATA_KEY1", pbStr);
                context.sendBroadcast(intentAddTask);
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }

    @JavascriptInterface
    public void addShopPrintTask(String orderId,String companyId){
        LogUtil.debug(" addShopPrintTask begin " +orderId+" "+companyId,TAG);

        // Sends the same add-task broadcast as addBillPrintTask, with type "WM_SHOP" and only
        // companyId in the payload.
        if(context != null && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(companyId)){
            try{
                Intent intentAddTask = new Intent("BC_ZING_PRINTER_REV");
                intentAddTask.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_ADD_TASK");
                intentAddTask.putExtra("DATA_KEY", orderId);
                intentAddTask.putExtra("DATA_KEY2", "WM_SHOP");
                Map<String,String> bussMap = new HashMap();
                bussMap.put("companyId",companyId);
                String pbStr = JSONU.json2pb(JSONU.getRetJsonStr(bussMap));
                intentAddTask.putExtra("DATA_KEY1", pbStr);
                context.sendBroadcast(intentAddTask);
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }


    @JavascriptInterface
    public String getOldConMap(){
        LogUtil.debug(" getOldConPrinter begin " ,TAG);

        String ret = "";

        if(context != null){
            try{
                // Returns the stored printer data, or "" when context is null, the data is empty,
                // or reading fails.
                ret = PrinterUtilService.getOldConPrinter(context);
                if(TextUtils.isEmpty(ret))
                    ret = "";
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
        return ret;
    }


    @JavascriptInterface
    public void delOldCon(String btAddress){
        LogUtil.debug(" delOldCon begin " +btAddress,TAG);

        // Removes one stored printer by Bluetooth address. An empty address is ignored.
        if(context != null && !TextUtils.isEmpty(btAddress)){

            try{
                PrinterUtilService.delOldConPrinter(context, btAddress);
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }


    @JavascriptInterface
    public void searchBt(String jsPara,final String cbId){

        LogUtil.debug(" searchBt begin " ,TAG);

        // Uses GET_PRINTER_INFO_CBID_KEY, the same slot as getBtInfo. A search therefore replaces
        // any pending getBtInfo callback id, and getBtInfo replaces a pending search id.
        if(!TextUtils.isEmpty(cbId))
            cbIdEvtMap.put(GET_PRINTER_INFO_CBID_KEY,cbId);

        Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
        intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_SEARCH_BT");
        context.sendBroadcast(intentPrinter);
        LogUtil.debug(" searchBt end " ,TAG);
    }

    @JavascriptInterface
    public String cancelSearchBt(){

        LogUtil.debug(" cancelSearchBt begin " ,TAG);
        // Only removes the pending id from cbIdEvtMap; it sends no broadcast. The return value is
        // always PRINT_RET code 1 as JSON.
        cbIdEvtMap.remove(GET_PRINTER_INFO_CBID_KEY);

        return JSONU.toJsonStr(RetInfoMsg.PRINT_RET.getReadOnly(1));
    }


    @JavascriptInterface
    public String setDefaultPrinter(String btAddress){

        LogUtil.debug(" setDefaultPrinter begin "+btAddress ,TAG);

        // Returns PRINT_RET code 1 after a successful save. It returns -1 for an empty address or
        // when the save throws.
        if(!TextUtils.isEmpty(btAddress)){
            try{
                PrinterUtilService.setDefaultPrinter(btAddress, context);

                return JSONU.toJsonStr(RetInfoMsg.PRINT_RET.getReadOnly(1));

            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }

        return JSONU.toJsonStr(RetInfoMsg.PRINT_RET.getReadOnly(-1));
    }

    @JavascriptInterface
    public String getDefaultPrinter(){

        LogUtil.debug(" getDefaultPrinter begin " ,TAG);

        String printer = "";
        try{
            // Returns "" when no printer is stored or when reading fails.
            printer = PrinterUtilService.getDefaultPrinter(context);
            if(TextUtils.isEmpty(printer))
                printer = "";

        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return printer;
    }


    @JavascriptInterface
    public String setPrintCnt(String printCnt){

        LogUtil.debug(" setPrintCnt begin "+printCnt ,TAG);

        // printCnt is stored as a string with no numeric check. The result is code 1 on success
        // and -1 for empty input or an exception.
        if(!TextUtils.isEmpty(printCnt)){
            try{
                PrinterUtilService.setPrintCnt(printCnt, context);

                return JSONU.toJsonStr(RetInfoMsg.PRINT_RET.getReadOnly(1));

            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }

        return JSONU.toJsonStr(RetInfoMsg.PRINT_RET.getReadOnly(-1));
    }

    @JavascriptInterface
    public String getPrintCnt(){

        LogUtil.debug(" getPrintCnt begin " ,TAG);

        String printCnt = "";
        try{
            // Returns "" when no count is stored or when reading fails.
            printCnt = PrinterUtilService.getPrintCnt(context);
            if(TextUtils.isEmpty(printCnt))
                printCnt = "";

        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return printCnt;
    }





    @JavascriptInterface
    public void testpstop(){
        LogUtil.debug(" printerTest begin " ,TAG);
        // Sends the printer test command by broadcast. Nothing is returned.
        Intent intentPrinter = new Intent("BC_ZING_PRINTER_REV");
        intentPrinter.putExtra("DOWHAT_KEY", "ASK_PRINTER_TO_TEST");
        context.sendBroadcast(intentPrinter);
        LogUtil.debug(" printerTest end " ,TAG);
    }

    @JavascriptInterface
    public String wxLogin(String data){

        // The token becomes a single space before anything else, even when WX is not installed. A
        // non-empty data value is put in the static Constants.WX_LOGIN_OK_VUE_PATH and stays there
        // until overwritten. The auth state is always "wxLogin".
        sApp.setToken(" ", "wxLogin");

        if(StringUtils.isNotEmpty(data)){
            Constants.WX_LOGIN_OK_VUE_PATH = data;
        }

        Map<String, String>  ret = new HashMap<>();
        String msg = "no wx install";
        if(api!=null && api.isWXAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wxLogin";
            api.sendReq(req);
            msg = "wx login exec";
        }

        LogUtil.debug("wxLogin ret:"+msg,TAG);
        ret.put("msg",msg);
        return JSONU.toJsonStr(ret);
    }

    /**
     * Has no body, so calling it does nothing.
     */
    @JavascriptInterface
    public void isSupportWxLoginV2(){
    }


    /**
     * Reached through androidCB. The auth state embeds the callback id; for example, cbId "7"
     * gives "wxLogincbid_7". The "path" field is checked only for presence and is not sent. An
     * empty jsPara, no path, WX not installed, or any exception leads to an error callback
     * instead.
     */
    public void wxLoginV2(String jsPara, String cbId){

        boolean is_call = false;
        // The token is reset before any validation, so even a call that fails clears the previous
        // token.
        sApp.setToken(" ", "wxLoginV2");

        if(StringUtils.isNotEmpty(jsPara)){

            try{

                Map<String,String> paramsMap = JSONU.stringToJSON(jsPara,Map.class);
                if(paramsMap != null) {

                    String pathData = paramsMap.get("path");
                    if(StringUtils.isNotEmpty(pathData)) {
                        String state = "wxLogin"+CALL_ID_PRE+cbId;
                        if (api != null && api.isWXAppInstalled()) {
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            req.state = state;
                            api.sendReq(req);

                            is_call = true;
                        }
                    }


                }
            }catch(Exception e){
                LogUtil.error(e,TAG);
            }
        }

        if(!is_call) {

            try {
                JsUtils.callBackRetErr(cbId, webView);
            }catch (Exception e) {
                LogUtil.error(e, TAG);
            }
        }
    }



    @JavascriptInterface
    public void androidCB(final String fname, final String data, final String cbId){

        LogUtil.debug("androidCB fname:"+fname+" data:"+data+" cbId:"+cbId,TAG);
        // Callback-style bridge entry whose work all runs on the handler thread. isWxInstall and
        // loadDLC answer at once with {callbackId, ret}. Every other known name is delegated, and
        // the delegate owns the callback, whether it answers now or after a later event. An
        // unknown name is only logged, so the page gets no callback. An empty fname does nothing.
        if(StringUtils.isNotEmpty(fname)){

            handler.post(new Runnable() {
                @Override
                public void run() {

                    boolean isCallBackNow = true;
                    HashMap<String,String> ret = new HashMap<>();
                    ret.put("callbackId", cbId);    //assume cbId exists
                    try {
                        if(fname.equals("isWxInstall")){
                            // ret holds the json2pb form of isWxInstall's JSON, for example of
                            // {"isWxOk":"true"}.
                            ret.put("ret",JSONU.json2pb(isWxInstall()));
                        }else if(fname.equals("loadDLC")){ //use bridge
                            // With empty data no "ret" key is set, and the page receives only its
                            // callbackId.
                            if(StringUtils.isNotEmpty(data)) {
                                String pbRet = loadDLC(data);
                                try {
                                    if (StringUtils.isNotEmpty(data))
                                        pbRet = JSONU.json2pb(pbRet);
                                } catch (Exception e) {
                                    // not json data, keep raw value
                                }
                                // Makes sure ret is never null, even when nothing is stored under
                                // the key.
                                if (StringUtils.isEmpty(pbRet))
                                    pbRet = "";

                                ret.put("ret", pbRet);
                            }
                        }else if(fname.equals("stopRecord")){  //callback
                            isCallBackNow = false;
                            stopRecordCB(data,cbId);
                        }else if(fname.equals("shareFriend")){
                            isCallBackNow = false;
                            shareFriendCB(data,cbId);
                        }else if(fname.equals("shareTimeline")){
                            isCallBackNow = false;
                            shareTimelineCB(data,cbId);
                        }else if(fname.equals("forgetPwd")){
                            isCallBackNow = false;
                            forgetPwdCB(data,cbId);
                        }else if(fname.equals("wxPay")){
                            // wxPay declares throws Exception. Anything it throws reaches the
                            // catch below, which only logs it.
                            isCallBackNow = false;
                            wxPay(data,cbId);
                        }else if(fname.equals("getQrRet")){
                            isCallBackNow = false;
                            getQrRet(data,cbId);
                        }else if(fname.equals("getBtInfo")){
                            isCallBackNow = false;
                            getBtInfo(data,cbId);
                        }else if(fname.equals("searchBt")){
                            isCallBackNow = false;
                            searchBt(data,cbId);
                        }else if(fname.equals("con2Bt")) {
                            isCallBackNow = false;
                            con2Bt(data, cbId);
                        }else if(fname.equals("cameraOnly")){
                            isCallBackNow = false;
                            cameraOnly(data, cbId);
                        }else if(fname.equals("envCheckUpdate")){
                            isCallBackNow = false;
                            envCheckUpdate(data, cbId);
                        }else if(fname.equals("getPrinterStatus")){
                            isCallBackNow = false;
                            getPrinterStatusCB(data, cbId);
                        }else if(fname.equals("cameraImg")){
                            isCallBackNow = false;
                            cameraImgCb(data, cbId);
                        }
                        else if(fname.equals("wxLoginV2")){
                            isCallBackNow = false;
                            wxLoginV2(data, cbId);
                        }
                        else {
                            isCallBackNow = false;
                            LogUtil.error("androidCB unknow fn ",TAG);
                        }

                        // Only the isWxInstall and loadDLC branches leave this true. Delegated
                        // calls answer, or do not answer, on their own.
                        if(isCallBackNow){
                            //callback
                            JsUtils.jsCall(JSONU.toJsonStr(ret), CALL_BACK_NAME,webView);
                        }
                    }catch (Exception e) {
                        // Exceptions from any branch are logged only; this method sends no error
                        // callback.
                        LogUtil.error(e, TAG);
                    }
                }
            });
        }
    }


    /**
     * Has no body, so calling it does nothing.
     */
    @JavascriptInterface
    public void isSupportImgCb(){
    }


    @JavascriptInterface
    public void getQrRet(String jsPara, String cbId){

        // Only the callback id is passed on, as obj with what 135.
        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = cbId;
            msg.what = 135;
            handler.sendMessage(msg);
            LogUtil.debug(" getQrRet " +cbId,TAG);
        }

    }

    @JavascriptInterface
    public void openFileDownload(String data,String fileSize,String fileName){
        LogUtil.debug(fileName+" openFileDownload "+data+" "+fileName,TAG);
        // data and fileName must be non-empty, while fileSize passes through unchecked.
        // FileDisplayActivity opens only while the activity is alive.
        if(StringUtils.isNotEmpty(data) && StringUtils.isNotEmpty(fileName)) {
            WebViewActivity activityMain = webViewActivity.get();
            if (activityMain != null) {
                FileDisplayActivity.actionStart(activityMain, data, fileName, fileSize);
            }
        }
    }

    /**
     * Reads six payment fields from the JSON and sends a PayReq using the app id from Constants.
     * Any empty field causes an error callback. When WX is absent, the page gets a callback whose
     * retInfo is RetInfoMsg.WX_RET code 198. An empty jsPara or a null map sends nothing.
     */
    public void wxPay(String jsPara, String cbId) throws Exception {

        if(StringUtils.isNotEmpty(jsPara)){

            Map paramsMap = JSONU.stringToJSON(jsPara, Map.class);
            if(paramsMap != null) {
                String partnerId = (String)paramsMap.get("partnerId");
                String prepayId = (String)paramsMap.get("prepayId");
                String nonceStr = (String)paramsMap.get("nonceStr");
                String timeStamp = (String)paramsMap.get("timeStamp");
                String packageValue = (String)paramsMap.get("packageValue");
                String sign = (String)paramsMap.get("sign");

                if(StringUtils.isEmpty(partnerId) || StringUtils.isEmpty(prepayId) || StringUtils.isEmpty(nonceStr)
                        || StringUtils.isEmpty(timeStamp) || StringUtils.isEmpty(packageValue) || StringUtils.isEmpty(sign)){
                    LogUtil.error("wxPay args err ",TAG);
                    JsUtils.callBackRetErr(cbId,webView);
                    return;
                }

                if(api==null || !api.isWXAppInstalled()) {
                    Map dataMap = new HashMap();
                    dataMap.put("retInfo", RetInfoMsg.WX_RET.getReadOnly(198));
                    String retStr = JsUtils.getCallBackRet(cbId,dataMap);
                    JsUtils.jsCall(retStr, CALL_BACK_NAME,webView);
                }else{

                    // extData carries the prefixed id, for example "cbid_12", so the callback id
                    // travels with the payment request.
                    String extData = CALL_ID_PRE+cbId;
                    PayReq req = new PayReq();
                    req.appId = Constants.getAPP_ID();
                    req.partnerId = partnerId;
                    req.prepayId = prepayId;
                    req.nonceStr = nonceStr;
                    req.timeStamp = timeStamp;
                    req.packageValue = packageValue;
                    req.sign = sign;
                    req.extData = extData; // optional

                    api.sendReq(req);
                }
            }
        }
    }

    /**
     * Needs both jsPara, taken as the user name, and cbId; otherwise it does nothing. It sends a
     * WX authorization with state "cbid_"+cbId, or a code 198 callback when WX is absent.
     */
    public void forgetPwdCB(String jsPara, String cbId){

        if(StringUtils.isNotEmpty(jsPara) && StringUtils.isNotEmpty(cbId)){
            String state = CALL_ID_PRE+cbId;

            Map<String,String> cbIdMap =new HashMap();
            cbIdMap.put("cbId",cbId);
            cbIdMap.put("userName",jsPara);
            // The entry is stored before WX is checked, so it stays in cbIdValMap even when the
            // not-installed callback is sent.
            cbIdValMap.put(cbId,cbIdMap);

            try{
                if(api==null || !api.isWXAppInstalled()) {
                    Map dataMap = new HashMap();
                    dataMap.put("retInfo", RetInfoMsg.WX_RET.getReadOnly(198));
                    String retStr = JsUtils.getCallBackRet(cbId,dataMap);
                    JsUtils.jsCall(retStr, CALL_BACK_NAME,webView);
                }else{
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = state;
                    api.sendReq(req);
                }
            }catch(Exception e){
                LogUtil.error(e,TAG);
            }
            LogUtil.debug("forgetPwdCB end ",TAG);
        }
    }

    /**
     * Parses title, desc, shareUrl and shareImg from JSON and shares to the timeline, using cbId
     * as the transaction. No answer is sent from here. Failures are only logged, and an empty
     * shareUrl makes share2Wx log and return.
     */
    public void shareTimelineCB(String jsPara, String cbId){

        if(StringUtils.isNotEmpty(jsPara)){

            try{

                Map<String,String> paramsMap = JSONU.stringToJSON(jsPara,Map.class);
                if(paramsMap != null) {

                    String title = paramsMap.get("title");
                    String desc = paramsMap.get("desc");
                    String shareUrl = paramsMap.get("shareUrl");
                    String shareImg = paramsMap.get("shareImg");

                    // An empty title falls back to a fixed default title, and an empty desc then
                    // falls back to the title.
                    if(StringUtils.isEmpty(title))
                        title = "英商";

                    if(StringUtils.isEmpty(desc))
                        desc = title;

                    share2Wx(false,title,desc,shareUrl,shareImg, cbId);
                }
            }catch(Exception e){
                LogUtil.error(e,TAG);
            }
        }
    }


    /**
     * Same as shareTimelineCB, but the target is a chat session (isShareFriend is true).
     */
    public void shareFriendCB(String jsPara, String cbId){

        if(StringUtils.isNotEmpty(jsPara)){

            try{
                Map<String,String> paramsMap = JSONU.stringToJSON(jsPara,Map.class);
                if(paramsMap != null) {

                    String title = paramsMap.get("title");
                    String shareUrl = paramsMap.get("shareUrl");
                    String shareImg = paramsMap.get("shareImg");
                    String desc = paramsMap.get("desc");

                    if(StringUtils.isEmpty(title))
                        title = "英商";

                    if(StringUtils.isEmpty(desc)) //use title if not
                        desc = title;

                    share2Wx(true,title,desc,shareUrl,shareImg,cbId);
                }
            }catch(Exception e){
                LogUtil.error(e,TAG);
            }
        }
    }

    @JavascriptInterface
    public void shareFriendV2(String title,String desc,String shareUrl,String shareImg){

        try{
            // Variant without a callback. An empty desc is left as it is here, and share2Wx turns
            // it into a single space.
            LogUtil.debug("shareFriendV2 begin "+title+" "+shareUrl+" "+shareImg+" "+desc,TAG);

            if(StringUtils.isEmpty(title))
                title = "英商";

            share2Wx(true,title,desc,shareUrl,shareImg,null);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }


    @JavascriptInterface
    public void shareFriend(String title,String shareUrl,String shareImg){

        try{
            // The title also serves as the description.
            LogUtil.debug("shareFriend begin "+title+" "+shareUrl+" "+shareImg,TAG);

            if(StringUtils.isEmpty(title))
                title = "英商";
            share2Wx(true,title,title,shareUrl,shareImg,null);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }


    @JavascriptInterface
    public void shareTimelineV2(String title,String desc, String shareUrl,String shareImg){

        try{
            // Timeline counterpart of shareFriendV2. It passes no transaction, so share2Wx
            // generates one.
            LogUtil.debug("shareTimelineV2 begin "+title+" "+shareUrl+" "+shareImg+" "+desc,TAG);

            if(StringUtils.isEmpty(title))
                title = "英商";

            share2Wx(false,title,desc,shareUrl,shareImg,null);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }

    @JavascriptInterface
    public void shareTimeline(String title, String shareUrl,String shareImg){

        try{
            // Timeline share that uses the title as the description too.
            LogUtil.debug("shareTimeline begin "+title+" "+shareUrl+" "+shareImg,TAG);

            if(StringUtils.isEmpty(title))
                title = "英商";

            share2Wx(false,title,title,shareUrl,shareImg,null);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }


    @JavascriptInterface
    public String getLocation(){
        // Runs synchronously on the bridge thread, so the page's call blocks until requestLocation
        // returns. With ACCESS_FINE_LOCATION granted, the localizer's map is returned. Otherwise,
        // or on an exception, the map holds isSuccess false and a fixed message. The result is
        // serialized with getRetJsonStr.
        Map<String, Object> response = new HashMap<>();
        try {
            LogUtil.debug("getLocation", TAG);
            if (Build.VERSION.SDK_INT > 16) {

                if( ToolBox.hasPermission(context,"android.permission.ACCESS_FINE_LOCATION") ) {
                    LogUtil.debug("getLocation checkPermission 1 ",TAG);
                    response = localizer.requestLocation();
                }else {
                    LogUtil.error("getLocation no Permission ", TAG);
                    response.put("isSuccess", false);
                    response.put("message", "权限被禁止");
                }
            }else{
                if( ToolBox.hasPermission(context,"android.permission.ACCESS_FINE_LOCATION") ) {

                    LogUtil.debug("getLocation checkPermission 2 ",TAG);
                    response = localizer.requestLocation();
                }else {
                    LogUtil.error("getLocation no Permission ", TAG);
                    response.put("isSuccess", false);
                    response.put("message", "权限被禁止");
                }
            }

            LogUtil.debug("getLocation response: " + response, TAG);
            return JSONU.getRetJsonStr(response);

        } catch (Exception e) {
            LogUtil.error(e, TAG);
            response.put("isSuccess",false);
            response.put("message","处理失败");
            return JSONU.getRetJsonStr(response);
        }
    }

    @JavascriptInterface
    public void openLocation(float lat,float lon,String name,String address,int scale){

        try{
            LogUtil.debug("openLocation",TAG);
            // Packs the coordinates and labels into a map, storing scale under "zoom", and hands
            // the map to the handler as MSG_OPEN_LOCATION.
            HashMap<String,Object> jsPara = new HashMap<>();
            jsPara.put("lat",lat);
            jsPara.put("lon",lon);
            jsPara.put("name",name);
            jsPara.put("address",address);
            jsPara.put("zoom",scale);

            if(handler != null){
                Message msg = Message.obtain();
                msg.obj = jsPara;
                msg.what = WebViewActivity.MSG_OPEN_LOCATION;
                handler.sendMessage(msg);
                LogUtil.debug(" openLocation msg :"+jsPara,TAG);
            }
        }catch (Exception e) {
            LogUtil.error(e, TAG);
        }
    }

    /**
     * Has no body. logout calls it with "", which has no effect.
     */
    @JavascriptInterface
    public void setCompanyName(String name){
    }

    @JavascriptInterface
    public String getVersion(){

        // Falls back to "1.0" when sApp is null.
        return (sApp!=null)?sApp.getVerName():"1.0";
    }


    @JavascriptInterface
    public void timeLoadOk(){
        // Calls the activity directly on the bridge thread, not through the handler.
        WebViewActivity activityMain = webViewActivity.get();
        if(activityMain!=null){
            activityMain.timeLoadOk();
        }
    }

    @JavascriptInterface
    public void timeLoad(String sec){

        if(handler != null){
            Message msg = Message.obtain();
            // sec is passed on as a string, not parsed, with MSG_TIME_LOAD.
            msg.obj = sec;
            msg.what = WebViewActivity.MSG_TIME_LOAD;
            handler.sendMessage(msg);
            LogUtil.debug(" ZING_MSG_START_TIME_LOAD "+sec,TAG);
        }

    }

    @JavascriptInterface
    public void loadOk(){
        LogUtil.debug("loadOk begin",TAG);
        // Calls the activity directly on the bridge thread, like timeLoadOk.
        WebViewActivity activityMain = webViewActivity.get();
        if(activityMain!=null){
            activityMain.loadUrlOk();
        }
    }

    @JavascriptInterface
    public void logout(boolean isKillApp){
        // The token becomes a single space immediately on the bridge thread. Cookie clearing and
        // JsUtils.appLogout are posted to the handler because they act on the WebView. isKillApp
        // is only logged.
        LogUtil.debug("logout 4 " + isKillApp, TAG);

        sApp.setToken(" ", "logout");
        setCompanyName("");
        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null){
                        webView.cleanCookie();
                        JsUtils.appLogout(webView);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void testImageLoad(){

        String shareImg = "http://images.example/checkJpg/59658927000000101.jpg";
        try{
            // Fetches a fixed image synchronously on the bridge thread, scales it to 150x150 and
            // saves the thumbnail under FileHub.UPDATE_DIFF.
            Bitmap bmp = DLCUtils.saveAndGetImgSync(null, "GET", shareImg, null, false,null,null);
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

            File tempFile = new File(FileHub.UPDATE_DIFF+"59658927000000101.jpg");
            PictureFileUtils.saveBitmapFile(thumbBmp,tempFile);

            thumbBmp.recycle();
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }

    @JavascriptInterface
    public void startBarCodeScanner(){

        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = "startBarCodeScanner";
            // Sends what 150 to the handler.
            msg.what = 150;
            handler.sendMessage(msg);
            LogUtil.debug(" startBarCodeScanner  ",TAG);
        }
    }


    @JavascriptInterface
    public void printQrUrl(String imgUrl){

        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = imgUrl;
            // The image URL is sent as obj with what 171.
            msg.what = 171;
            handler.sendMessage(msg);
            LogUtil.debug(" printQrUrl  " +imgUrl,TAG);
        }
    }

    @JavascriptInterface
    public void printBarStrBulk(String imgStrs){

        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = imgStrs;
            // The string is passed unchanged with what 173.
            msg.what = 173;
            handler.sendMessage(msg);
            LogUtil.debug(" printBarStrBulk  " +imgStrs,TAG);
        }
    }

    @JavascriptInterface
    public void printBarStr(String imgStr){

        if(handler != null){
            Message msg = Message.obtain();
            msg.obj = imgStr;
            // A single string is sent with what 172.
            msg.what = 172;
            handler.sendMessage(msg);
            LogUtil.debug(" printBarStr  " +imgStr,TAG);
        }
    }

    @JavascriptInterface
    public void setPayVoiceState(String isOn){
        LogUtil.debug(" setPayVoiceState  " +isOn,TAG);

        Intent intentVoice = new Intent("BROADCAST_ZINGBIZ");
        // A value other than "true" or "false" still sends the broadcast, but without a DOWHAT_KEY
        // extra.
        if ("true".equals(isOn)) {
            intentVoice.putExtra("DOWHAT_KEY", "START_VOICE_TASK");
        }else if ("false".equals(isOn)) {

            intentVoice.putExtra("DOWHAT_KEY", "STOP_VOICE_TASK");
        }

        context.sendBroadcast(intentVoice);
    }


    @JavascriptInterface
    public String getAppVer(){
        // Reads the package version name and returns a fixed fallback string when it is empty.
        String ret = ZUtil.getVersionName(context);
        if(StringUtils.isEmpty(ret))
            ret = "90.1.4";
        return ret;
    }

    @JavascriptInterface
    public void shareTimeLineImg(String shareImgUrlOrBase64){

        try{
            LogUtil.debug("shareTimeLineImg begin ",TAG);
            // Timeline share of a single image. The work happens on a separate thread, and this
            // call returns at once.
            shareImg2Wx(false,shareImgUrlOrBase64);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }

    //dataUrl or httpurl
    @JavascriptInterface
    public void shareFriendImg(String shareImgUrlOrBase64){

        try{
            LogUtil.debug("shareFriendImg begin ",TAG);
            // Chat-session share of a single image. The work happens on a separate thread, and
            // this call returns at once.
            shareImg2Wx(true,shareImgUrlOrBase64);
        }catch(Exception e){
            LogUtil.error(e,TAG);
        }
    }

    @JavascriptInterface
    public void saveImgStr(String imgStr){
        // Decodes and saves a base64 image through FileHub and shows a toast with the outcome.
        // When the activity is gone, ToastMsg finds no activity either, so nothing is shown.
        LogUtil.debug("saveImgStr begin "+(StringUtils.isNotEmpty(imgStr)?imgStr.length():null),TAG);
        WebViewActivity activityMain = webViewActivity.get();
        if(activityMain==null)
            ToastMsg("保存失败");
        else{
            if(FileHub.saveBase64Img(activityMain,imgStr)){
                ToastMsg("保存成功");
            }else{
                ToastMsg("保存失败");
            }
        }
    }


    /**
     * Shows nothing once the activity has been collected.
     */
    private void ToastMsg(String msg){
        WebViewActivity activityMain = webViewActivity.get();
        if(activityMain!=null)
            ToastU.show(activityMain,msg);
    }


    //download share img
    private void shareImg2Wx(final boolean isShareFriend, final String shareImgUrlOrBase64) throws Exception {

        // The work runs on a new thread because the image may be fetched synchronously. Empty
        // input is only logged and shows no toast.
        if(StringUtils.isEmpty(shareImgUrlOrBase64)){
            LogUtil.error("shareImg2Wx param ",TAG);
        }else{

            new Thread(new Runnable() {
                @Override
                public void run() {

                    boolean isCallWx = false;
                    try{

                        Bitmap bmp = null;
                        WXMediaMessage msg = new WXMediaMessage();

                        msg.title = "英商";
                        msg.description = "英商";

                        //download or base64
                        if(shareImgUrlOrBase64.contains("http://") || shareImgUrlOrBase64.contains("https://")){  //from net url

                            bmp = DLCUtils.saveAndGetImgSync(null, "GET", shareImgUrlOrBase64, null, false,null,null);
                        }else if(shareImgUrlOrBase64.contains(",")){  //base64 data uri
                            // Otherwise the text after the first comma is decoded as Base64; for
                            // example, "data:image/png;base64,AAAA" decodes "AAAA". Input with no
                            // comma at all skips this branch.
                            byte[] decodedBytes = Base64.decode(shareImgUrlOrBase64.split(",")[1], Base64.DEFAULT);
                            bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            LogUtil.error("shareImg2Wx base64 bmp:"+ bmp,TAG);
                        }else{
                            LogUtil.error("shareImg2Wx null bmp ",TAG);
                        }

                        if(bmp == null){

                            // Returning here still runs the finally block, so an image that cannot
                            // be used shows the failure toast.
                            return ;
                        }


                        // The full bitmap is sent as the image, and a 150x150 copy is sent as the
                        // thumbnail.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

                        WXImageObject imgObj = new WXImageObject(bmp);

                        msg.mediaObject = imgObj;

                        msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);


                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // The transaction is "img" followed by the current time in milliseconds.
                        req.transaction = buildTransaction("img");
                        req.message = msg;
                        req.scene = isShareFriend? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                        api.sendReq(req);

                        isCallWx = true;

                    }catch(Exception e){
                        LogUtil.error(e,TAG);
                    }finally {
                        // isCallWx is set only after sendReq returns, so any exception or early
                        // return leads to the toast.
                        if(!isCallWx){
                            ToastMsg("操作失败");
                        }
                    }
                }
            }).start();

        }
    }

    //isShareFriend, false = sharetimeline
    private void share2Wx(boolean isShareFriend, String title,String desc,String shareUrl, String shareImgUrl, String transaction) throws Exception {

        // Needs a non-empty shareUrl and title; otherwise it only logs. An empty desc becomes a
        // single space.
        if(!StringUtils.isNotEmpty(shareUrl) || !StringUtils.isNotEmpty(title)){

            LogUtil.error("share2Wx null url or title",TAG);
        }else{

            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = shareUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = !StringUtils.isNotEmpty(desc)? " " : desc;

            //share img from url
            if(StringUtils.isNotEmpty(shareImgUrl)){

                try{
                    // Fetched synchronously on the caller's thread. A null bitmap makes
                    // createScaledBitmap throw, which also falls back to the default thumbData.
                    Bitmap bmp = DLCUtils.saveAndGetImgSync(null, "GET", shareImgUrl, null, false,null,null);
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

                    msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);

                }catch(Exception e){
                    LogUtil.error(e,TAG);
                    //share img err
                    msg.thumbData = thumbData;
                }
            }else{
                msg.thumbData = thumbData;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // A given transaction, which is the cbId from the *CB variants, is used as it is.
            // Otherwise the transaction is "webpage" plus the current milliseconds.
            if(StringUtils.isNotEmpty(transaction))
                req.transaction = transaction;
            else
                req.transaction = buildTransaction("webpage");
            req.message = msg;
            // true targets a chat session, and false targets the timeline.
            req.scene = isShareFriend? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }
    }


    private String buildTransaction(final String type) {
        // Returns type followed by System.currentTimeMillis(), or only the milliseconds when type
        // is null. Two calls within the same millisecond return equal values.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @JavascriptInterface
    public void ulog(String logid){
        // Only logs the page's id.
        LogUtil.debug("ulog "+logid,TAG);
    }

}
