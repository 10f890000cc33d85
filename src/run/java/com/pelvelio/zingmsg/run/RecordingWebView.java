package com.pelvelio.zingmsg.run;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Robolectric's WebView, keeping every script the app evaluates into the page and every URL it
 * loads (Robolectric keeps only the last of each), for the launcher to print.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Concurrent queues, so scripts added on any thread can be taken by the launcher.
     */
    public static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();
    public static final ConcurrentLinkedQueue<String> LOADS = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Super runs first, so Robolectric still keeps the last script as it did before.
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }

    /** Robolectric's loadUrl(url) comes here too. */
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // Super runs first, so Robolectric's last-URL tracking stays intact.
        super.loadUrl(url, headers);
        LOADS.add(url);
    }
}
