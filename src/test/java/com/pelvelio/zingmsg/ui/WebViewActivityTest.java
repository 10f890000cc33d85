/*
 * Checks the main screen's jobs end to end. Before each test, Robolectric builds WebViewActivity,
 * the MHAppapi bridge object is taken from its web view, and RecordingWebView collects both the
 * scripts the app evaluates and the URLs it loads. The tests call bridge methods, send the
 * broadcasts the services would send, or invoke the web view's client and listeners, then inspect
 * scripts, loads, started activities and services, dialogs, toasts and files. A shared StubServer
 * serves a small web root built once for the class. Callback scripts carry their JSON between "('"
 * and "')", which arg() and ret() unpack.
 */
package com.pelvelio.zingmsg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.network.NetBroadcastReceiver;
import com.pelvelio.zingmsg.run.RecordingWebView;
import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.service.AlertService;
import com.pelvelio.zingmsg.service.WorkerService;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.FileHub;
import com.pelvelio.zingmsg.tools.JSONU;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.web.JsInterface;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The main screen's jobs, each through WebViewActivity as Robolectric builds it and the MHAppapi bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class WebViewActivityTest {

    /**
     * Base64 picture bytes, written to the web root under appdload and handed to saveImgStr as a
     * data URL.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    static StubServer server;
    static File webRoot;

    ActivityController<WebViewActivity> ctl;
    WebViewActivity act;
    WebView wv;
    JsInterface api;
    Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.shared();
        // A temporary web root for the stub server: a.json with seven bytes of JSON, and a picture
        // under appdload.
        webRoot = Files.createTempDirectory("web").toFile();
        Files.write(new File(webRoot, "a.json").toPath(), "{\"x\":1}".getBytes(StandardCharsets.UTF_8));
        new File(webRoot, "appdload").mkdir();
        Files.write(new File(webRoot, "appdload/p.png").toPath(), java.util.Base64.getDecoder().decode(PNG));
        server.setWebRoot(webRoot);
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        ctl = Robolectric.buildActivity(WebViewActivity.class).setup();
        act = ctl.get();
        wv = act.findViewById(R.id.web_view);
        api = (JsInterface) shadowOf(wv).getJavascriptInterface("MHAppapi");
        // Activities, scripts and loads from building the screen are cleared so each test sees
        // only its own; started services are left for the tests that read them.
        shadowOf(app).clearNextStartedActivities();
        RecordingWebView.SCRIPTS.clear();
        RecordingWebView.LOADS.clear();
    }

    @After
    public void forgetApp() throws Exception {
        forgetAppData();
    }

    /** AppData.getInstance() is static: tests run later with another Application must not reach this one. */
    static void forgetAppData() throws Exception {
        // Sets the private static 'app' to null through reflection.
        Field f = AppData.class.getDeclaredField("app");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Idles the main looper until a script the app evaluated matches, or fails after 5 s. */
    static String awaitScript(Predicate<String> p) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (String s : RecordingWebView.SCRIPTS) {
                // The first matching script, in the order evaluated, is returned.
                if (p.test(s)) return s;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no script; got " + RecordingWebView.SCRIPTS);
    }

    /**
     * Keeps running main-thread work for ms milliseconds, so posted callbacks and broadcasts are
     * handled.
     */
    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The JSON a callback script hands the page. */
    static Map arg(String script) {
        // Takes the text between the first "('" and the last "')".
        String js = script.substring(script.indexOf("('") + 2, script.lastIndexOf("')"));
        // Undoes the script's escaping: first \' back to ', then a doubled backslash back to one.
        return JSONU.stringToJSON(js.replace("\\'", "'").replace("\\\\", "\\"), Map.class);
    }

    /** The base64 protobuf "ret" of a callback script, as JSON. */
    static String ret(String script) throws Exception {
        return JSONU.pb2json((String) arg(script).get("ret"));
    }

    /**
     * Drains the queue of started services; each call returns only those started since the last
     * call.
     */
    List<Intent> startedServices() {
        List<Intent> ret = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) ret.add(i);
        return ret;
    }

    @Test
    public void startLoadsMainPageWithBridgeAndStartsServices() {
        assertNotNull(api);
        // The main URL is loaded on start, with mixed content refused and the screen fixed to
        // portrait.
        assertEquals(Constants.getMainUrl(), shadowOf(wv).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
        // the service side's broadcasts come from the app itself: no other app reaches these receivers
        assertEquals(Arrays.asList(Context.RECEIVER_NOT_EXPORTED, Context.RECEIVER_NOT_EXPORTED), shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.intentFilter.hasAction("BROADCAST_ZINGBIZ") || w.intentFilter.hasAction("BC_ZING_PRINTER_SEND"))
                .map(w -> w.flags & Context.RECEIVER_NOT_EXPORTED).collect(Collectors.toList()));
        // Among the started services there must be AlertService and a WorkerService asked for
        // REQUEST_CHECK_VERSION.
        boolean alert = false, check = false;
        for (Intent i : startedServices()) {
            alert |= i.getComponent().getClassName().equals(AlertService.class.getName());
            check |= i.getComponent().getClassName().equals(WorkerService.class.getName())
                    && "REQUEST_CHECK_VERSION".equals(i.getStringExtra("DOWHAT_KEY"));
        }
        assertTrue(alert && check);
    }

    @Test
    public void versionCheckFinishClearsFlagAndReloadsOnlyOnReflash() throws Exception {
        // The finish notice the version check sends.
        Intent finish = new Intent("BROADCAST_ZINGBIZ").putExtra("DOWHAT_KEY", "ACTION_VERSION_CHECK_FINISH");
        // Sets the flag so that its clearing can be seen.
        ZUtil.putString(app, "checkverflag", "checkverflag");
        app.sendBroadcast(finish);
        idle(50);
        // The flag is emptied and, without DATA_KEY, nothing is reloaded.
        assertTrue(ZUtil.getString(app, "checkverflag").isEmpty());
        assertTrue(RecordingWebView.LOADS.isEmpty());
        // The same intent, now with REFLASH: the main page is loaded again.
        app.sendBroadcast(finish.putExtra("DATA_KEY", "REFLASH"));
        idle(50);
        assertEquals(Constants.getMainUrl(), RecordingWebView.LOADS.peek());
    }

    /**
     * A minimal main-frame GET with no headers, for the web view client.
     */
    static WebResourceRequest get(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static String body(WebResourceResponse r) throws Exception {
        try (InputStream in = r.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void packagedPageIsServedFromCacheAndOtherHostsGetAppJs() throws Exception {
        // the version check the screen asked for unpacks the page package of the assets
        Intent check = null;
        // Keeps the last WorkerService start the screen requested.
        for (Intent i : startedServices()) {
            if (i.getComponent().getClassName().equals(WorkerService.class.getName())) check = i;
        }
        // Runs that start directly; once the package is unpacked, the screen reloads the main
        // page.
        Robolectric.buildService(WorkerService.class, check).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 5000;
        while (RecordingWebView.LOADS.isEmpty() && System.currentTimeMillis() < end) idle(20);
        assertEquals(Constants.getMainUrl(), RecordingWebView.LOADS.peek());

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The packaged index.html is answered from the cache as HTML and contains the bridge's
        // name.
        WebResourceResponse page = client.shouldInterceptRequest(wv, get(Constants.DOMAIN_URL + "/ZingVue/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("MHAppapi"));
        // Requests to hosts outside the whitelist get the asset page/app.js as their body.
        String appJs = new String(act.getAssets().open("page/app.js").readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(appJs, body(client.shouldInterceptRequest(wv, get("https://tracker.invalid/t.js"))));
        // whitelisted domains count by host only, not in another host's path or query
        assertEquals(appJs, body(client.shouldInterceptRequest(wv, get("https://tracker.invalid/t.js?ref=m.baidu.com/"))));
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://tracker.invalid/x.qq.com/"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://map.qq.com/"));
        // not in the package: the WebView fetches it itself
        assertNull(client.shouldInterceptRequest(wv, get(Constants.DOMAIN_URL + "/ZingVue/missing.js")));
        // tel: links are taken over and handed to an activity with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://tracker.invalid/"));
        // The app's own pages stay in the web view.
        assertFalse(client.shouldOverrideUrlLoading(wv, Constants.DOMAIN_URL + "/ZingVue/index.html"));
    }

    @Test
    public void bridgeGetAnswersThroughTheNamedCallback() throws Exception {
        // The arguments are the path, params JSON, callback id, callback function and headers
        // JSON; the path is fetched from the stub server.
        api.get("/a.json", "{\"p\":\"1\"}", "c1", "window.cb", "{\"h\":\"v\"}");
        Map a = arg(awaitScript(x -> x.startsWith("window.cb(")));
        assertEquals("c1", a.get("callbackId"));
        // ret is the response body as it came, and the response headers are passed along.
        assertEquals("{\"x\":1}", a.get("ret"));
        assertEquals("application/json", ((Map) a.get("headers")).get("Content-Type"));
        // an empty URL is dropped; bad JSON params get an answer without a body
        RecordingWebView.SCRIPTS.clear();
        // An empty URL produces no script at all.
        api.get("", null, "c2", "window.cb", null);
        api.get("/a.json", "not json", "c3", "window.cb", null);
        Map b = arg(awaitScript(x -> x.startsWith("window.cb(")));
        assertEquals("c3", b.get("callbackId"));
        // Bad params are answered under c3 with no ret; the single script shows that c2 produced
        // none.
        assertNull(b.get("ret"));
        assertEquals(1, RecordingWebView.SCRIPTS.size());
    }

    @Test
    public void tokenIsKeptAndLogoutTellsServiceAndPage() throws Exception {
        // Empties the queue so the next read sees only the relogin start.
        startedServices();
        api.setToken("tk1");
        assertEquals("tk1", api.getToken());
        // setToken tells the service through action relogin.
        assertEquals("relogin", startedServices().get(0).getStringExtra("action"));
        // the HTTP client's build() sends the login token, buildNoAuth() does not
        OkHttpUtils.get().url(server.baseUrl() + "/a.json").build().execute().close();
        OkHttpUtils.get().url(server.baseUrl() + "/a.json").buildNoAuth().execute().close();
        List<okhttp3.mockwebserver.RecordedRequest> rec = server.recorded();
        // The second-last request went through build() and carries the token as Authorization; the
        // last went through buildNoAuth() and has none.
        assertEquals("tk1", rec.get(rec.size() - 2).getHeader("Authorization"));
        assertEquals(null, rec.get(rec.size() - 1).getHeader("Authorization"));
        api.logout(false);
        // Logout empties the token (whitespace allowed), starts the service with action logout and
        // calls the page's onAppLogout.
        assertTrue(api.getToken().trim().isEmpty());
        assertEquals("logout", startedServices().get(0).getStringExtra("action"));
        awaitScript(x -> x.startsWith("window.MHAppJSBridge.onAppLogout("));
    }

    @Test
    public void keyValueCacheSavesLoadsAndDeletes() throws Exception {
        // The third argument is the md5 flag for the key.
        api.saveDLC("k1", "{\"a\":\"b\"}", "false");
        assertEquals("{\"a\":\"b\"}", api.loadDLC("k1"));
        assertEquals("{\"a\":\"b\"}", api.loadDLCSync("k1"));
        api.androidCB("loadDLC", "k1", "7");
        // The callback id may appear with or without escaped quotes, depending on how the script
        // string escaped them.
        String s = awaitScript(x -> x.contains("\\\"callbackId\\\":\\\"7\\\"") || x.contains("\"callbackId\":\"7\""));
        // pb2json writes a space after each colon.
        assertTrue(ret(s).contains("\"a\": \"b\""));
        // saveDLCT's ttl is the time it expires at
        api.saveDLCT("k2", "v2", "false", String.valueOf(System.currentTimeMillis() + 60000));
        assertEquals("v2", api.loadDLC("k2"));
        // 1000 ms after the epoch is long past, so the value reads back as empty or null; a minute
        // ahead, above, is still readable.
        api.saveDLCT("k3", "v3", "false", "1000");
        assertTrue(api.loadDLC("k3") == null || api.loadDLC("k3").isEmpty());
        api.delDLC("k1", "false");
        assertTrue(api.loadDLC("k1") == null || api.loadDLC("k1").isEmpty());
        assertTrue(api.loadDLC("never-saved") == null || api.loadDLC("never-saved").isEmpty());
        // no md5 flag: the key is kept as it is
        api.saveDLC("k4", "v4", null);
        api.saveDLCT("k5", "v5", null, null);
        assertEquals("v4", api.loadDLC("k4"));
        assertEquals("v5", api.loadDLC("k5"));
    }

    @Test
    public void appInfoAnswers() throws Exception {
        assertEquals("true", api.initAppApi());
        assertEquals("1.0.0", api.getAppVer());
        // getVersion returns the page version stored in the app's preferences, or 1.0 when none is
        // stored.
        assertEquals(act.getSharedPreferences(act.getPackageName(), 0).getString("pageVerName", "1.0"), api.getVersion());
        String info = JSONU.pb2json(api.getAppInfo());
        // getAppInfo returns a protobuf whose JSON marks isApp as 1 and carries a duid.
        assertTrue(info, info.contains("\"isApp\": \"1\"") && info.contains("\"duid\""));
        assertEquals("true", api.isNetOk());
    }

    @Test
    public void weChatCallsAnswerNotInstalled() throws Exception {
        // Without the wx app installed, each call says so; an empty app name is refused before
        // that check.
        assertEquals("{\"isWxOk\":\"false\"}", api.isWxInstall());
        assertTrue(api.wxBind("x").contains("no wx install"));
        assertTrue(api.wxLogin("/after").contains("no wx install"));
        assertTrue(api.wxMiniApp("", null).contains("empty appName"));
        assertTrue(api.wxMiniApp("mini", null).contains("no wx install"));
        // With all six pay fields present, the call is answered with 198.
        api.androidCB("wxPay", "{\"partnerId\":\"1\",\"prepayId\":\"2\",\"nonceStr\":\"3\",\"timeStamp\":\"4\",\"packageValue\":\"5\",\"sign\":\"6\"}", "p1");
        assertTrue(ret(awaitScript(x -> x.contains("p1"))).contains("198"));
        // a missing pay field: only the error answer, under the call's id
        api.androidCB("wxPay", "{\"partnerId\":\"1\"}", "p2");
        assertTrue(ret(awaitScript(x -> x.contains("p2"))).contains("-1"));
        idle(100);
        // After 100 ms more there is still exactly one script for p2, so nothing follows the error
        // answer.
        assertEquals(1, RecordingWebView.SCRIPTS.stream().filter(x -> x.contains("p2")).count());
        // forgetPwd also answers 198, and wxLoginV2 with only a path answers -1.
        api.androidCB("forgetPwd", "user", "f1");
        assertTrue(ret(awaitScript(x -> x.contains("f1"))).contains("198"));
        api.androidCB("wxLoginV2", "{\"path\":\"/x\"}", "w1");
        assertTrue(ret(awaitScript(x -> x.contains("w1"))).contains("-1"));
    }

    @Test
    public void locationNeedsPermissionThenAnswersAndOpensMap() throws Exception {
        // Without the location permission, the answer is a failure.
        assertTrue(api.getLocation().contains("\"isSuccess\":false"));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // With the permission but no known location, it is still a failure.
        assertTrue(api.getLocation().contains("\"isSuccess\":false"));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(31.5);
        l.setLongitude(121.25);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // An enabled GPS provider with a last known fix lets getLocation report that fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        String loc = api.getLocation();
        assertTrue(loc, loc.contains("\"isSuccess\":true") && loc.contains("31.5") && loc.contains("121.25"));
        // openLocation starts an activity with a geo: URI for the coordinates.
        api.openLocation(31.5f, 121.25f, "shop", "addr", 15);
        idle(20);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertTrue(map.getDataString().startsWith("geo:31.5,121.25"));
    }

    @Test
    public void openFileDownloadShowsTheFetchedFileAndWebViewDownloadsSave() throws Exception {
        // An empty URL or a null file name starts nothing.
        api.openFileDownload("", "1", "a.txt");
        api.openFileDownload(server.baseUrl() + "/a.json", "1", null);
        assertNull(shadowOf(app).getNextStartedActivity());
        // With a name given, FileDisplayActivity is started to show the file.
        api.openFileDownload(server.baseUrl() + "/a.json", "7", "a.json");
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(FileDisplayActivity.class.getName(), show.getComponent().getClassName());
        FileDisplayActivity fd = Robolectric.buildActivity(FileDisplayActivity.class, show).setup().get();
        File f = new File(FileHub.DOWNLOAD_FILE_PATH, "a.json");
        long end = System.currentTimeMillis() + 5000;
        while (!fd.findViewById(R.id.file_open).isEnabled() && System.currentTimeMillis() < end) idle(20);
        // The file under DOWNLOAD_FILE_PATH holds the served JSON.
        assertEquals("{\"x\":1}", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        File g = new File(FileHub.DOWNLOAD_FILE_PATH, "b.json");
        // The web view's download listener saves under DOWNLOAD_FILE_PATH, using the file name
        // from the content disposition.
        shadowOf(wv).getDownloadListener().onDownloadStart(server.baseUrl() + "/a.json", "ua", "attachment; filename=b.json", "application/json", 7);
        end = System.currentTimeMillis() + 5000;
        while (!g.exists() && System.currentTimeMillis() < end) idle(20);
        // Idles a little more after the file appears, so writing can finish before its length is
        // checked.
        idle(100);
        // '{"x":1}' is 7 bytes, so the whole body was saved.
        assertEquals(7, g.length());
    }

    @Test
    public void saveImgStrAndLongPressSaveThePicture() throws Exception {
        // The DCIM file count before the test, since earlier runs may have left files there.
        int before = new File(FileHub.DCIM_PATH).list().length;
        // A base64 data URL is saved as a picture and confirmed with a toast.
        api.saveImgStr("data:image/png;base64," + PNG);
        idle(20);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, new File(FileHub.DCIM_PATH).list().length);
        // a long press on a page picture under appdload offers to save it
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.baseUrl() + "/appdload/p.png"));
        assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
        // Choosing the first item saves the picture; the poll waits up to 5 s for a second new
        // file in DCIM.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        long end = System.currentTimeMillis() + 5000;
        while (new File(FileHub.DCIM_PATH).list().length < before + 2 && System.currentTimeMillis() < end) idle(20);
        assertEquals(before + 2, new File(FileHub.DCIM_PATH).list().length);
        // other pictures are not offered
        shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.baseUrl() + "/a.png"));
        assertFalse(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
    }

    @Test
    public void pageLifecycleCalls() throws Exception {
        // callBack escapes the quote in the data with a backslash inside the single-quoted call.
        api.callBack("d'1", "window.f");
        assertEquals("window.f('d\\'1')", awaitScript(x -> x.startsWith("window.f(")));
        // reload loads the page once.
        api.reload();
        idle(20);
        assertEquals(1, RecordingWebView.LOADS.size());
        // timeLoad reloads when timeLoadOk does not come in time; a bad number starts nothing
        api.timeLoad("1");
        // 1100 ms of looper time passes the one-second timer set by '1', so the page loads a
        // second time.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, RecordingWebView.LOADS.size());
        api.timeLoad("1");
        // The timer is cancelled here, and 'x' sets no timer, so 2000 ms later the count is still
        // 2.
        api.timeLoadOk();
        api.timeLoad("x");
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, RecordingWebView.LOADS.size());
        // loadOk hides the progress bar.
        api.loadOk();
        idle(20);
        assertEquals(View.GONE, act.findViewById(R.id.progress_bar).getVisibility());
        RecordingWebView.SCRIPTS.clear();
        // An unknown call name and an empty one produce no callback script.
        api.androidCB("noSuchCall", "x", "n1");
        api.androidCB("", "x", "n2");
        idle(50);
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());
    }

    @Test
    public void lostNetworkShowsTheDialogAndItGoesWhenBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Kept so it can be restored afterwards; a connected wifi network is used if there was
        // none.
        NetworkInfo saved = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast with no network shows the network dialog, and isNetOk turns
        // false.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(20);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(act.getString(R.string.net_dialog_title), shadowOf(d).getTitle().toString());
        assertEquals("false", api.isNetOk());
        // With a connected network again, the next broadcast dismisses the dialog.
        shadowOf(cm).setActiveNetworkInfo(saved != null ? saved : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(20);
        assertFalse(d.isShowing());
    }

    @Test
    public void notificationIntentTellsThePageOnceLoaded() throws Exception {
        // Until the page reports it has loaded, the notification action is held back.
        ctl.newIntent(new Intent(app, WebViewActivity.class).putExtra("alertAction", "SIGN_REV_NEW_ALERT"));
        idle(20);
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());
        // loadOk delivers the held action through the alert callback.
        api.loadOk();
        String s = awaitScript(x -> x.startsWith(WebViewActivity.ALERT_CALL_BACK_NAME));
        assertTrue(s.contains("SIGN_REV_NEW_ALERT"));
        RecordingWebView.SCRIPTS.clear();
        // Once the page has loaded, a new intent's alertMsgR goes to the page without waiting.
        ctl.newIntent(new Intent(app, WebViewActivity.class).putExtra("alertMsgR", "a1|WM_SHOP|t"));
        assertTrue(awaitScript(x -> x.startsWith(WebViewActivity.ALERT_CALL_BACK_NAME)).contains("a1|WM_SHOP|t"));
    }

    @Test
    public void printerAnswerReachesTheWaitingCallbackOnce() throws Exception {
        // The printer connect call waits for its answer under b1.
        api.con2Bt("{\"address\":\"00:11\"}", "b1");
        Intent ok = new Intent("BC_ZING_PRINTER_SEND").putExtra("DOWHAT_KEY", "PRINTER_CONNECT_OK");
        app.sendBroadcast(ok);
        // PRINTER_CONNECT_OK answers b1 with code 1.
        assertTrue(ret(awaitScript(x -> x.contains("b1"))).contains("\"code\": 1.0"));
        RecordingWebView.SCRIPTS.clear();
        // A second answer finds no waiting callback and produces no script.
        app.sendBroadcast(ok);
        idle(50);
        assertTrue(RecordingWebView.SCRIPTS.isEmpty());
    }

    @Test
    public void finishingByClassFinishesEachScreenAndADestroyedOneLetsGoOfTheNetwork() throws Exception {
        // A second screen, so finishing by class must reach both.
        ActivityController<WebViewActivity> two = Robolectric.buildActivity(WebViewActivity.class).setup();
        AppData appData = (AppData) app;
        appData.addActivity(act);
        appData.addActivity(two.get());
        appData.finishActivity(WebViewActivity.class);
        assertTrue(act.isFinishing());
        assertTrue(two.get().isFinishing());
        // Destroying both screens clears BaseActivity.listener and unregisters every
        // NetBroadcastReceiver.
        ctl.pause().stop().destroy();
        two.pause().stop().destroy();
        assertNull(BaseActivity.listener);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getBroadcastReceiver() instanceof NetBroadcastReceiver));
    }
}
