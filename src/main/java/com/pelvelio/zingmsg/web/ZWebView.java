/*
 * Wraps an Android WebView behind an engine switch. Most methods forward settings, navigation,
 * lifecycle and JavaScript calls to the WebView only when the static engine is WEBVIEW, and
 * otherwise return early with neutral defaults. Page events from the WebView are adapted into the
 * Client interface, with Request and Response carrying intercepted traffic between them; client
 * events only flow after setWebViewClient has installed that adapter. The last web URL loaded is
 * remembered for reload. A long-press handler saves tagged images to the gallery, and destroy
 * tears the view down on the main thread.
 */
package com.pelvelio.zingmsg.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lqr.imagepicker.ImagePicker;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.ToastU;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.ui.WebViewActivity;
import com.pelvelio.zingmsg.web.client.ZWebChromeClient;
import com.pelvelio.zingmsg.web.download.DefaultDownloadImpl;
import com.pelvelio.zingmsg.web.download.DownloadListener;
import com.pelvelio.zingmsg.web.download.DownloadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ZWebView {
    private static final String TAG = "ZWebView";
    /**
     * Held weakly so this wrapper does not keep the activity alive; methods that need the activity
     * skip their work once it has been collected.
     */
    private WeakReference<WebViewActivity> activity;
    WebView webView;//核心
    /**
     * Static, so the value passed to the most recent constructor applies to every instance and to
     * Response's getters, which read it without an instance.
     */
    public static Engine engine;
    /**
     * Set by setWebViewClient; while it is null, isNeedSetWebViewClient reports true for the
     * WEBVIEW engine.
     */
    Client client;
    /**
     * Last URL passed to loadUrl that ZUtil.isWeb accepted; reload falls back to the main URL
     * while it is empty.
     */
    private String lstUrl;
    /**
     * Engine-neutral copy of an intercepted request's URI, method and headers, built in
     * shouldInterceptRequest and handed to the Client.
     */
    public static class Request {
        Uri uri;
        String method;
        Map<String, String> headers;
        public Request(Uri uri, String method, Map<String, String> headers) {
            this.uri = uri;
            this.method = method;
            this.headers = headers;
        }

        public Uri getUri() {
            return uri;
        }

        public String getMethod() {
            return method;
        }

        public Map<String, String> getHeaders() {
            return headers;
        }
    }
    /**
     * Holds either an explicit mime type, encoding and stream, or a platform WebResourceResponse;
     * the getters prefer the explicit values and fall back to the wrapped response.
     */
    public static class Response {
        String mimeType;
        String encoding;
        InputStream data;
        WebResourceResponse rsp;
        boolean isCrosswalk;

        public Response(String mimeType, String encoding, InputStream data){
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.data = data;
        }

        public Response(WebResourceResponse rsp){
            this.rsp = rsp;
            isCrosswalk = false;
        }

        public String getMimeType() {
            return StringUtils.isNotEmpty(mimeType)?mimeType:rsp.getMimeType();
        }

        /**
         * Returns -1 unless the engine is WEBVIEW and the SDK is above 21, in which case the
         * wrapped response's code is returned; on SDK 21 itself, for example, the result is -1.
         */
        public int getStatusCode() {
            if(engine != Engine.WEBVIEW)
                return -1;
            return (android.os.Build.VERSION.SDK_INT > 21)?rsp.getStatusCode():-1;
        }

        /**
         * A non-empty explicit encoding wins. Otherwise the wrapped encoding is used only for
         * WEBVIEW with a wrapped response on SDK above 21, and every other case yields an empty
         * string.
         */
        public String getEncoding(){
            if(StringUtils.isNotEmpty(encoding))
                return encoding;
            return (engine != Engine.WEBVIEW || rsp == null)?"":(android.os.Build.VERSION.SDK_INT > 21)?rsp.getEncoding():"";
        }

        /**
         * Returns the explicit stream when one was given, otherwise the wrapped response's stream.
         */
        public InputStream getData(){
            return data==null?rsp.getData():data;
        }
    }

    /**
     * Page-event callback adapted from WebViewClient in setWebViewClient; shouldInterceptRequest
     * may return null to let the WebView load the resource itself.
     */
    public interface Client{
        ZWebView.Response shouldInterceptRequest(ZWebView view, ZWebView.Request request);
        boolean shouldOverrideUrlLoading(ZWebView view, String url);

        void onPageFinished(ZWebView view, String url);
        void onReceivedError(ZWebView view, int errorCode, String description, String failingUrl);
        void onReceivedHttpError(ZWebView view, int statusCode);
    }
    /**
     * Exceptions during setup are logged rather than thrown, so construction never fails to the
     * caller.
     */
    public ZWebView(Context context, WebView webView, WebViewActivity activity, Engine engine){
        try {
            this.activity = new WeakReference<>(activity);

            this.webView = webView;
            this.engine = engine;
            LogUtil.debug("new ZWebView webview", TAG);
        }catch (Exception e){
            LogUtil.error(e, TAG);
        }
    }
    /**
     * Installs the download handler only for WEBVIEW and only while the activity is still alive.
     */
    public void setDownloadListener(DownloadListener downloadListener, DownloadingListener downloadingListener) {
        WebViewActivity baseActivity = activity.get();
        if(engine == Engine.CROSSWALK)
            return;
        if(baseActivity!=null && engine ==Engine.WEBVIEW)
            webView.setDownloadListener(DefaultDownloadImpl.create(baseActivity, webView, downloadListener, downloadingListener));
    }
    //调用辅助视窗
    public void setWebChromeClient(ZWebChromeClient webChromeClient){
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.setWebChromeClient(webChromeClient);
    }
    //是否需要设置网页加载客户端
    public boolean isNeedSetWebViewClient(){
        return (engine ==Engine.WEBVIEW && client == null);
    }
    //设置长按保存图片功能
    public void initOnLongClickListener() {
        // Returns true, consuming the long press, only when the save dialog is shown; every other
        // case returns false so the WebView's default handling proceeds.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                WebViewActivity baseActivity = activity.get();
                boolean longImageState = false;
                if (baseActivity != null) {
                    final WebView.HitTestResult result = ((WebView) v).getHitTestResult();
                    if (null != result) {
                        int type = result.getType();
                        // Only image hits are handled; getExtra then holds the image source,
                        // either a URL or a data URI.
                        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            final String picUrlOrBase64 = result.getExtra();
                            // Images are offered for saving only when their source contains the
                            // substring appdload; other images are just logged.
                            if (!StringUtils.isEmpty(picUrlOrBase64) && picUrlOrBase64.contains("appdload")) {
                                AlertDialog dialog = new AlertDialog.Builder(baseActivity).setItems(
                                        new String[]{"保存图片到本地"}, (p1, which) -> {
                                            LogUtil.debug("initOnLongClickListener " + picUrlOrBase64, TAG);
                                            LogUtil.debug("initOnLongClickListener 2 " + FileHub.DCIM_PATH, TAG);
                                            switch (which) {
                                                case 0:
                                                    // Saving runs on a new thread because Android
                                                    // refuses to open a URL stream on the main thread.
                                                    new Thread(() -> {
                                                        boolean isSaveOk = false;
                                                        if(picUrlOrBase64.contains("http://") || picUrlOrBase64.contains("https://")) {
                                                            try(InputStream in = new URL(picUrlOrBase64).openStream()) {
                                                                if (in != null) {
                                                                    BufferedInputStream bm = new BufferedInputStream(in);
                                                                    Bitmap bitmap = BitmapFactory.decodeStream(bm);
                                                                    // The file is named by the current millisecond count
                                                                    // under DCIM_PATH, and the name always ends in .jpg
                                                                    // whatever format the image came in.
                                                                    String pictureUri = FileHub.DCIM_PATH + System.currentTimeMillis() + ".jpg";
                                                                    File saveFile = new File(pictureUri);
                                                                    PictureFileUtils.saveBitmapFile(bitmap, saveFile);
                                                                    ImagePicker.galleryAddPic(baseActivity, saveFile);
                                                                    ToastU.show(baseActivity, "图片保存地址:"+pictureUri);
                                                                    isSaveOk = true;
                                                                } else {
                                                                    LogUtil.errorI("Exception saveAndGet stream is null ", TAG);
                                                                }
                                                            } catch (Exception e) {
                                                                LogUtil.error(e, TAG);
                                                            }
                                                        }else{
                                                            try {
                                                                // Without a comma there is nothing to decode, so
                                                                // isSaveOk stays false and the failure toast is
                                                                // shown.
                                                                if(picUrlOrBase64.contains(",")){

                                                                    // Keeps the text after the first comma, so
                                                                    // data:image/png;base64,XYZ yields XYZ; anything
                                                                    // after a second comma would be dropped.
                                                                    String base64Pic = picUrlOrBase64.split(",")[1];
                                                                    //base64->bitmap
                                                                    byte[] bytes = Base64.decode(base64Pic, Base64.DEFAULT);
                                                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                                                    //save file
                                                                    String pictureUri = FileHub.DCIM_PATH + System.currentTimeMillis() + ".jpg";
                                                                    File saveFile = new File(pictureUri);
                                                                    PictureFileUtils.saveBitmapFile(bitmap, saveFile);
                                                                    //scan
                                                                    ImagePicker.galleryAddPic(baseActivity, saveFile);
                                                                    ToastU.show(baseActivity, "图片保存位置:"+pictureUri);
                                                                    isSaveOk = true;
                                                                }
                                                            }catch(Exception e){
                                                                LogUtil.error(e, TAG);
                                                            }
                                                        }
                                                        // Reached after either branch, including after a
                                                        // caught exception, so every failed save ends with
                                                        // this toast.
                                                        if(!isSaveOk){
                                                            ToastU.show(baseActivity, "图片保存失败");
                                                        }
                                                    }).start();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }).show();
                                longImageState = true;
                            } else {
                                LogUtil.debug("initOnLongClickListener not appdload " + picUrlOrBase64, TAG);
                            }
                        }
                    }
                }
                return longImageState;
            }
        });
    }
    //设置网页加载客户端
    public void setWebViewClient(Client client){
        // The client is stored for every engine, but the adapter is installed only for WEBVIEW, so
        // CROSSWALK receives no callbacks from here.
        this.client = client;
        if(engine == Engine.WEBVIEW){
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String TAG = "shouldOverrideUrlLoading";
                    // UNKNOWN_TYPE means no tapped page element led to this navigation, so it is
                    // logged as a redirect; the client decides in either case.
                    WebView.HitTestResult hitTestResult = view.getHitTestResult();
                    int hitType = hitTestResult.getType();
                    if (hitType == WebView.HitTestResult.UNKNOWN_TYPE) {
                        LogUtil.debug(TAG +" 重定向 ", com.pelvelio.zingmsg.web.ZWebView.TAG);
                    }
                    return client.shouldOverrideUrlLoading(ZWebView.this, url);
                }

                @Override
                @RequiresApi(api = 21)
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Copies the platform request into a Request. A null Response lets the WebView
                    // fetch the resource normally; otherwise the Response getters supply mime
                    // type, encoding and stream.
                    Response rsp = client.shouldInterceptRequest(ZWebView.this,
                            new Request(request.getUrl(), request.getMethod(),request.getRequestHeaders()));
                    return rsp == null ? null : new WebResourceResponse(rsp.getMimeType(), rsp.getEncoding(), rsp.getData());
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    LogUtil.debug("onPageStarted : "+url, TAG);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The client is notified before the base class handler runs.
                    client.onPageFinished(com.pelvelio.zingmsg.web.ZWebView.this, url);
                    super.onPageFinished(view, url);
                    LogUtil.debug("onPageFinished : "+url, TAG);
                }
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    client.onReceivedError(com.pelvelio.zingmsg.web.ZWebView.this, errorCode, description, failingUrl);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
                @Override
                public void onReceivedHttpError(WebView view,
                                                WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Only the status code reaches the client; the request URL appears only in the
                    // log.
                    int statusCode = errorResponse.getStatusCode();
                    LogUtil.debug("onReceivedHttpError : "+statusCode+" "+request.getUrl(), TAG);
                    client.onReceivedHttpError(com.pelvelio.zingmsg.web.ZWebView.this, statusCode);
                }
            });
        }
    }
    //清除cookie
    public void cleanCookie(){
        WebViewActivity baseActivity = activity.get();
        if(engine == Engine.CROSSWALK)
            return;
        // Cookie acceptance is switched on, then session cookies and all cookies are removed, and
        // sync pushes the removal through CookieSyncManager.
        if(baseActivity!=null && engine ==Engine.WEBVIEW){
            final CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(baseActivity);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            cookieSyncManager.sync();
        }
    }
    //初始化浏览器设置
    public void initWebViewSetting(){
        // Does nothing when no WebView was given; otherwise applies the settings without checking
        // the engine.
        if(webView != null) {
            WebSettings webSetting = webView.getSettings();

            webSetting.setLoadWithOverviewMode(false);

            // 让WebView支持可以执行JS脚本
            webSetting.setSaveFormData(true);
            webSetting.setJavaScriptEnabled(true);
            // With app cache off and LOAD_NO_CACHE, each load goes to the network rather than to a
            // stored copy.
            webSetting.setAppCacheEnabled(false);
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

            webSetting.setUseWideViewPort(false);
            webSetting.setBlockNetworkImage(false);// 不阻止加载网络图片
            webSetting.setDomStorageEnabled(true);
            // The marker androidzcloud is appended to the platform user agent, or ends the fixed
            // fallback used when the platform returns none, so it is present either way.
            String ua = webView.getSettings().getUserAgentString();
            if (StringUtils.isEmpty(ua)) {
                ua = "Mozilla/5.0 (Linux; U; Android 8.1.0; zh-cn; GT-S5660 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 androidzcloud";
            } else {
                ua = ua + " androidzcloud";
            }

            webSetting.setUserAgentString(ua);

            // Remote debugging of page content is enabled only on KitKat and later, and only for
            // debuggable builds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                webView.setWebContentsDebuggingEnabled(true);
            }

            webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            // The mixed-content setter exists from Lollipop onward, so older platforms keep their
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);//不允许混合模式
            }
            // 设置默认的字体大小
            webSetting.setTextZoom(100);

            // Uses hardware layers from API 21 on and software layers below that.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.clearHistory();// 清除历史记录
        }
    }
    //注入JS接口
    @SuppressLint("JavascriptInterface")
    public void addJavascriptInterface(Object object, String name) {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.addJavascriptInterface(object, name);
    }
    public float getAlpha() {
        if(engine == Engine.CROSSWALK)
            return 0.0f;
        if(engine ==Engine.WEBVIEW)
            return webView.getAlpha();
        return 0.0f;
    }
    public void setAlpha(float num) {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.setAlpha(num);
    }

    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.evaluateJavascript(js, callback);
    }

    /**
     * 加载指定URL，token非空时添加Authorization头
     *
     * @param url
     * @param token
     */
    public boolean loadUrl(final String url, final String token) {
        // Returns true whenever the engine is WEBVIEW and false otherwise; the result does not
        // tell whether the page actually loaded.
        if(engine == Engine.CROSSWALK)
            return false;
        boolean ret = false;
        if(engine == Engine.WEBVIEW) {
            // A non-empty token is sent unchanged as the Authorization header value; no scheme
            // prefix is added.
            if (StringUtils.isNotEmpty(token)) {
                Map<String, String> header = new HashMap<String, String>() {{
                    put("Authorization", token);
                }};
                webView.loadUrl(url,header);
                ret = true;
            } else {
                webView.loadUrl(url);
                ret = true;
            }
            // lstUrl is replaced only when ZUtil.isWeb accepts the URL, so other URLs leave the
            // previous one in place for reload.
            if (!TextUtils.isEmpty(url)) {
                if (ZUtil.isWeb(url)) lstUrl = url;
            }
        }
        return ret;
    }
    /**
     * Loads lstUrl again, or Constants.getMainUrl() if none was recorded; this load carries no
     * Authorization header, even if the original one did.
     */
    public void reload(){
        LogUtil.debug("webview reload "+lstUrl, TAG);
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW) {
            if (TextUtils.isEmpty(lstUrl)) {
                webView.loadUrl(Constants.getMainUrl());
            } else {
                webView.loadUrl(lstUrl);
            }
        }
    }

    public void stopLoading() {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.stopLoading();
    }

    /**
     * Unlike the other view methods, getParent and getProgress call the WebView without checking
     * the engine.
     */
    public ViewParent getParent() {
        return webView.getParent();
    }
    public int getProgress() {
        return webView.getProgress();
    }
    //设置浏览器视窗
    public void setVisibility(int visibility) {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.setVisibility(visibility);
    }
    //判断能否返回到之前视窗
    public boolean canGoBack() {
        if(engine == Engine.CROSSWALK)
            return false;
        if(engine ==Engine.WEBVIEW)
            return webView.canGoBack();
        return false;
    }

    public void goBack() {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.goBack();
    }

    public void onPause(){
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.onPause();
    }




    /**
     * 清空webview，在主线程中释放资源
     * @param w
     */
    final static void clearWebView(WebView w) {
        // Acts only on the main thread; called from any other thread, it returns without touching
        // the view.
        try {
            if (w == null)
                return;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                LogUtil.debug("clearWebView blank",TAG);
                // The page is replaced with about:blank and loading stopped before handler
                // messages are dropped, child views removed and clients unset. The view is
                // detached from its parent before destroy is called last, after which it must not
                // be used.
                w.loadUrl("about:blank");
                w.stopLoading();
                if (w.getHandler() != null) {
                    w.getHandler().removeCallbacksAndMessages(null);
                }

                w.removeAllViews();
                ViewGroup mViewGroup = (ViewGroup) w.getParent();
                if (mViewGroup != null) {
                    mViewGroup.removeView(w);
                }
                w.setWebChromeClient(null);
                w.setWebViewClient(null);
                w.setTag(null);
                w.clearHistory();
                w.destroy();
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * For WEBVIEW this destroys the wrapped view, so later calls through this wrapper would reach
     * a destroyed WebView.
     */
    public void destroy() {
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            clearWebView(webView);
    }

    /**
     * WebView.resumeTimers resumes JavaScript timers for every WebView in the process, not just
     * this one.
     */
    public void resumeTimers(){
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.resumeTimers();
    }
    public void onResume(){
        if(engine == Engine.CROSSWALK)
            return;
        if(engine ==Engine.WEBVIEW)
            webView.onResume();
    }
    /**
     * Only WEBVIEW makes the engine-checking methods act; for CROSSWALK they return early with
     * false, 0.0f or nothing.
     */
    public enum Engine {
        WEBVIEW,
        CROSSWALK,
    }
}
