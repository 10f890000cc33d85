/*
 * Runs the app inside Robolectric as one long test, drives it line by line from stdin and prints
 * what the app does in reply. A reader thread fills a queue; the main loop polls that queue, pumps
 * the main looper, sends each line to bridgeCall or command, then settles until the app goes
 * quiet. pump moves time forward, starts the services and activities the app asked for, ends
 * finishing screens, and drains RecordingWebView's scripts and page loads. Each page load goes
 * through fetch and the app's WebViewClient, and new toasts, dialogs and notifications are
 * printed.
 */
package com.pelvelio.zingmsg.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelio.zingmsg.R;
import com.pelvelio.zingmsg.server.StubServer;
import com.pelvelio.zingmsg.ui.WebViewActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app under Robolectric, driven from stdin (RunApp). Each line is a call the page makes on
 * MHAppapi, `method arg...` ('quoted args' may hold spaces, a bare null is null), or one of the
 * launcher's own lines for what the WebView engine, the device and the user do:
 * `:fetch url`, `:net off|on`, `:gps lat lon`, `:tap`, `:push 'alert string'`, `:state`, `:wait ms`, `:quit`,
 * and the capture lines of CaptureDevice (`:pick`, `:scan`, `:mic`, `:bt`, `:choose`, `:ok`).
 * It prints each return value (`= ...`), each script the app evaluates into the page (`js: ...`),
 * each page load, toast, dialog, notification, activity, service and the texts of other screens, and
 * runs the activities and services the app starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppHost {

    /** End of stdin: a marker no line read can be (compared by identity). */
    private static final String EOF = new String("EOF");
    private static StubServer server;

    /**
     * Keyed by service class name, so a second start of the same service reuses its controller and
     * only delivers the new intent.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * The texts last printed for each open screen, so that settle prints a screen again only when
     * its texts change.
     */
    private final Map<Activity, String> screens = new HashMap<>();
    /**
     * One named thread plays the WebView's JavaBridge thread: the app's interface methods run off
     * the main thread, while the main thread keeps pumping the looper.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JavaBridge"));
    private ActivityController<WebViewActivity> main;
    private Application app;
    /**
     * Time of the previous pump, so each pump advances the looper by the real time since then.
     */
    private long lastPump = System.nanoTime();
    /**
     * How many toasts, dialogs and notifications are already printed; startId numbers each service
     * start command.
     */
    private int toastsSeen, dialogsSeen, notesSeen, startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // before anything loads tools.Constants: the app talks to this server only
        server = StubServer.shared();
        server.setWebRoot(unzipPagePackage());
    }

    /** The page package of the assets, unzipped, is what the server serves for the page's own URLs. */
    static File unzipPagePackage() throws Exception {
        File assets = new File("src/main/assets/page");
        File root = Files.createTempDirectory("zingmsg-web").toFile();
        // Only the first app.*.zip that listFiles returns is used; with none, the server gets an
        // empty root.
        File[] zips = assets.listFiles((d, n) -> n.startsWith("app.") && n.endsWith(".zip"));
        if (zips != null && zips.length > 0) {
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zips[0].toPath()))) {
                ZipEntry e;
                while ((e = in.getNextEntry()) != null) {
                    // Every entry goes under ZingVue/ inside the root.
                    File f = new File(root, "ZingVue/" + e.getName());
                    // Directories are skipped because their files' parents are made below, and so
                    // is any entry whose path resolves outside the root, such as ../x.
                    if (e.isDirectory() || !f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                        continue;
                    }
                    f.getParentFile().mkdirs();
                    // Files.copy reads only the current entry's bytes from the ZipInputStream; a
                    // second entry with the same name throws here because the target already
                    // exists.
                    Files.copy(in, f.toPath());
                }
            }
        }
        return root;
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the user allowed what the app asks for
        String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null) {
            shadowOf(app).grantPermissions(perms);
        }
        CaptureDevice.setUp(app);
        out("server " + server.baseUrl());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WebViewActivity.class);
        // setup runs create, start, resume and visible, so the page has already begun loading when
        // settle runs.
        main = Robolectric.buildActivity(WebViewActivity.class, launch).setup();
        out("activity WebViewActivity");
        settle();

        // The reader thread blocks on stdin, and the queue lets the main loop keep pumping while
        // no line has arrived.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(FileDescriptor.in), StandardCharsets.UTF_8))) {
                String l;
                while ((l = in.readLine()) != null) {
                    lines.put(l);
                }
            } catch (Exception ignored) {
            }
            // Added after end of input or a read error, so the main loop stops instead of polling
            // forever.
            lines.add(EOF);
        }, "stdin");
        // Daemon, so a reader still blocked on stdin does not keep the JVM alive after :quit.
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // Waits at most 20 ms, so the app keeps running about every 20 ms even with no input.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            pump();
            if (line == null) {
                continue;
            }
            // Checked before trimming, since EOF is matched by identity and a trimmed copy would
            // not match.
            if (line == EOF || line.trim().equals(":quit")) {
                break;
            }
            line = line.trim();
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out("> " + line);
            // A failing line prints its exception and the session goes on.
            try {
                if (line.startsWith(":")) {
                    command(split(line.substring(1)));
                } else {
                    bridgeCall(split(line));
                }
            } catch (Exception e) {
                out("! " + e);
            }
            // After each line the app is given time to react before the next line is taken.
            settle();
        }
        // Interrupts a bridge call that is still running so the test can return.
        bridgeThread.shutdownNow();
    }

    // ---- the page's calls on MHAppapi, made on a bridge thread as a WebView does

    private void bridgeCall(List<String> words) throws Exception {
        // The object the app registered under MHAppapi, as recorded by the WebView's shadow.
        Object api = shadowOf(webView()).getJavascriptInterface("MHAppapi");
        if (api == null) {
            out("! no MHAppapi in the page");
            return;
        }
        String name = words.get(0);
        List<String> args = words.subList(1, words.size());
        Method method = null;
        // Matched by name, argument count and the @JavascriptInterface annotation, since a page
        // can reach only annotated methods; with overloads of equal count, the last one getMethods
        // returns wins.
        for (Method m : api.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size() && m.isAnnotationPresent(JavascriptInterface.class)) {
                method = m;
            }
        }
        if (method == null) {
            out("! MHAppapi has no " + name + " with " + args.size() + " argument(s)");
            return;
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            // Each word is converted to its parameter type, so "3" becomes 3 for an int; a null
            // word stays null, and invoke rejects it for a primitive parameter.
            values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        }
        final Method m = method;
        // Runs on the bridge thread while this thread keeps pumping, so a call that posts to the
        // main looper and waits for it can finish.
        Future<Object> call = bridgeThread.submit(() -> m.invoke(api, values));
        while (!call.isDone()) {
            pump();
            Thread.sleep(5);
        }
        try {
            Object ret = call.get();
            out(m.getReturnType() == void.class ? "= (void)" : "= " + ret);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps reflection's InvocationTargetException so the app's own exception is
            // printed.
            Throwable c = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
            out("! " + c);
        }
    }

    /**
     * A number that does not parse throws NumberFormatException, printed for the line by run; any
     * word but true, in any case, is false; types not listed get the string itself.
     */
    private static Object convert(String s, Class<?> type) {
        if (s == null || type == String.class) return s;
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        return s;
    }

    /** Words split on blanks; 'quoted words' keep their blanks, a bare null is null. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                // An unclosed quote runs to the end of the line.
                int end = line.indexOf('\'', i + 1);
                end = end < 0 ? line.length() : end;
                // split("show 'hi there' null") gives show, hi there and null; a quoted 'null'
                // stays the string null.
                words.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end))) end++;
                String w = line.substring(i, end);
                words.add(w.equals("null") ? null : w);
                i = end;
            }
        }
        return words;
    }

    // ---- what the engine, the device and the user do

    private void command(List<String> w) throws Exception {
        // w.get(0) is the word after the colon; a command with too few words throws
        // IndexOutOfBoundsException, which run prints.
        switch (w.get(0)) {
            case "fetch":
                fetch(w.get(1), false);
                break;
            case "net": {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                // Any word but on takes the network away; the broadcast lets the app's
                // connectivity receivers see the change.
                shadowOf(cm).setActiveNetworkInfo("on".equals(w.get(1)) ? on : null);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "gps": {
                // Only the last known fix is set; the app sees it when it next asks the
                // LocationManager.
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(w.get(1)));
                l.setLongitude(Double.parseDouble(w.get(2)));
                l.setTime(System.currentTimeMillis());
                LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
                break;
            }
            case "tap": {
                List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                // Opens the newest notification's content intent; the next pump runs the activity
                // or service it starts.
                if (all.isEmpty() || all.get(all.size() - 1).contentIntent == null) {
                    out("! no notification to open");
                } else {
                    all.get(all.size() - 1).contentIntent.send();
                }
                break;
            }
            case "push":
                // Sent to the server's phone number; the count printed is the number of open
                // channels it reached.
                out("  pushed to " + server.pushAlertMsg(server.phone(), w.get(1)) + " open channel(s) of " + server.phone());
                break;
            case "state":
                out("  requests " + server.requests());
                out("  acks " + server.acks() + ", push ids " + server.pushIds() + ", log uploads " + server.logUploads().size()
                        + ", uploads " + server.uploads().size() + ", print ends " + server.printEnds().size());
                break;
            case "wait":
                // Pumps in real time for the given milliseconds, so timers the app posts within
                // the wait fire.
                long until = System.currentTimeMillis() + Long.parseLong(w.get(1));
                while (System.currentTimeMillis() < until) {
                    pump();
                    Thread.sleep(10);
                }
                break;
            default:
                // Other words go to CaptureDevice, which returns false when it does not handle
                // them either.
                if (!CaptureDevice.command(w, app, activities, AppHost::out)) {
                    out("! unknown :" + w.get(0));
                }
        }
    }

    private WebView webView() {
        return main.get().findViewById(R.id.web_view);
    }

    /** The WebView engine's request for url, through the app's WebViewClient first. */
    private void fetch(String url, boolean isPage) throws Exception {
        WebView wv = webView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The fragment is dropped because a WebView does not send it in a request.
        Uri uri = Uri.parse(url).buildUpon().fragment(null).build();
        // Without a WebViewClient every request counts as not intercepted.
        WebResourceResponse rsp = client == null ? null : client.shouldInterceptRequest(wv, request(uri, isPage));
        if (rsp != null && rsp.getData() != null) {
            byte[] body = readAll(rsp.getData());
            out("  served by the app: " + rsp.getMimeType() + ", " + body.length + " bytes" + firstLine(body));
            // Only a main-frame load fires the page-finished callbacks; a :fetch just prints what
            // was served.
            if (isPage) shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
            return;
        }
        // A non-http URL the app does not serve ends here with nothing more printed.
        if (!url.startsWith("http")) {
            return;
        }
        int code;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            code = c.getResponseCode();
            c.disconnect();
        } catch (Exception e) {
            // -1 marks a request that failed before any status came back.
            code = -1;
        }
        out("  not intercepted: the WebView fetched it from the network, HTTP " + code);
        if (isPage) {
            // A page from the network that does not answer 200 reaches the app as a host-lookup
            // error carrying the status.
            if (code == 200) {
                shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
            } else {
                client.onReceivedError(wv, WebViewClient.ERROR_HOST_LOOKUP, "HTTP " + code, url);
            }
        }
    }

    /**
     * A plain GET with no headers; isForMainFrame lets the app tell page loads from subresources.
     */
    private static WebResourceRequest request(Uri uri, boolean isPage) {
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return isPage; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Closes the response stream once it is read to the end.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /**
     * A preview of at most the first 80 bytes, cut at the first newline: "<!DOCTYPE html>\n<html>"
     * gives " | <!DOCTYPE html>", and an empty body gives nothing.
     */
    private static String firstLine(byte[] body) {
        String s = new String(body, 0, Math.min(body.length, 80), StandardCharsets.UTF_8).trim();
        int nl = s.indexOf('\n');
        return s.isEmpty() ? "" : " | " + (nl > 0 ? s.substring(0, nl) : s);
    }

    // ---- letting the app run

    /** Runs the main looper for the real time that passed, and what the app started; prints what it did. */
    private boolean pump() throws Exception {
        long now = System.nanoTime();
        // Rounded down to whole milliseconds: 25.7 ms since the previous pump idles the looper 25
        // ms, and the rest is dropped because lastPump moves to now.
        long ms = (now - lastPump) / 1_000_000;
        lastPump = now;
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(ms));
        boolean did = false;
        Intent i;
        // Services first, then activities; a start that queues more starts is drained in the same
        // loop.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            startService(i);
            did = true;
        }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(i);
            did = true;
        }
        // Iterates a copy, since finished screens are removed from activities inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing()) {
                // The result is handed to the main screen before the finishing screen is
                // destroyed.
                giveResult(c.get());
                c.pause().stop().destroy();
                activities.remove(c);
                screens.remove(c.get());
                out("finished " + c.get().getClass().getSimpleName());
            }
        }
        String s;
        while ((s = RecordingWebView.SCRIPTS.poll()) != null) {
            out("js: " + s);
            did = true;
        }
        while ((s = RecordingWebView.LOADS.poll()) != null) {
            out("load: " + s);
            // Each URL the page loads is put through fetch as a main-frame request.
            fetch(s, true);
            did = true;
        }
        did |= CaptureDevice.pump(app, AppHost::out);
        // printShown is called first so it prints even when did is already true; the result tells
        // settle whether anything happened.
        return printShown() || did;
    }

    /** A screen the main one started for a result hands it back as it ends. */
    private void giveResult(Activity a) {
        try {
            // The main screen receives the finishing screen's result code and data, matched by the
            // intent that screen was started with.
            shadowOf(main.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
    }

    private boolean printShown() {
        boolean did = false;
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only the newest toast's text is printed, so several toasts shown within one pump print
        // once.
        if (toastsSeen < toasts.size()) {
            toastsSeen = toasts.size();
            out("toast: " + ShadowToast.getTextOfLatestToast());
            did = true;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Each dialog shown since the last pump prints once, in order; an AlertDialog shows its
        // title and message.
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog d = dialogs.get(dialogsSeen);
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = shadowOf((AlertDialog) d);
                out("dialog: " + sd.getTitle() + " | " + sd.getMessage());
            } else {
                out("dialog: " + d.getClass().getSimpleName());
            }
            did = true;
        }
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notesSeen < notes.size(); notesSeen++) {
            Notification n = notes.get(notesSeen);
            // Title and text come from the extras; a missing one prints as null.
            out("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            did = true;
        }
        return did;
    }

    /** Pumps until the app has been quiet for a moment (at most a few seconds). */
    private void settle() throws Exception {
        // Stops after 400 ms with nothing to report, or after 8 s in all even if the app keeps
        // reporting.
        long start = System.currentTimeMillis(), quietSince = start;
        while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() - start < 8000) {
            if (pump()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }
        for (ActivityController<? extends Activity> c : activities) {
            String texts = texts(c.get().getWindow().getDecorView());
            // Map.put returns the previous texts, so a screen prints when first seen or when its
            // texts changed.
            if (!texts.equals(screens.put(c.get(), texts))) {
                out("screen " + c.get().getClass().getSimpleName() + ":" + texts);
            }
        }
    }

    /** The texts a screen shows. */
    private static String texts(View v) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Each non-empty text is prefixed with " | ", so a screen with labels A and B gives "
            // | A | B".
            return t.length() > 0 ? " | " + t : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        // An implicit service intent is printed and not run.
        if (cn == null) {
            out("service intent nobody takes: " + intent);
            return;
        }
        String name = cn.getClassName();
        out("service " + name.substring(name.lastIndexOf('.') + 1) + extras(intent));
        try {
            ServiceController<? extends Service> c = services.get(name);
            // The first start creates the service; later starts deliver the new intent to the same
            // instance.
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            } else {
                c.withIntent(intent);
            }
            // startId counts starts across all services, and each start gets the next number.
            c.startCommand(0, ++startId);
        } catch (Throwable e) {
            out("! service " + name + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            // An implicit intent is resolved; only one this app's own activities handle is run,
            // others are printed.
            android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
                out("intent for another app: " + intent.getAction() + " " + intent.getDataString());
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        String name = cn.getClassName();
        out("activity " + name.substring(name.lastIndexOf('.') + 1) + extras(intent));
        try {
            // While the main screen is alive it receives the intent through onNewIntent, and no
            // second instance is built.
            if (name.equals(WebViewActivity.class.getName()) && !main.get().isDestroyed()) {
                main.newIntent(intent);   // singleTask: the running screen gets the intent
                return;
            }
            // setup brings the new screen up to resumed; pump then watches it for finishing.
            activities.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
        } catch (Throwable e) {
            out("! activity " + name + ": " + e);
        }
    }

    private static String extras(Intent intent) {
        // Extras print as { key=value ... }, for example { id=5 }; an intent without extras adds
        // nothing.
        if (intent.getExtras() == null || intent.getExtras().isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" {");
        for (String k : intent.getExtras().keySet()) {
            sb.append(' ').append(k).append('=').append(intent.getExtras().get(k));
        }
        return sb.append(" }").toString();
    }

    /** The launcher's lines go to stdout; what the app and Robolectric print goes to stderr. */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    static {
        // Runs at class load after OUT is made, so later System.out output goes to stderr while
        // OUT still writes to stdout.
        System.setOut(System.err);
    }

    /**
     * OUT flushes automatically, so each line reaches stdout at once.
     */
    private static void out(String s) {
        OUT.println(s);
    }
}
