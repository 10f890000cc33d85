package com.pelvelio.zingmsg.web;

import android.net.Uri;

import com.pelvelio.zingmsg.log.LogUtil;

import java.io.InputStream;

/**
 * Serves the page's files from the unzipped page packages (ZWebViewClient.shouldInterceptRequest).
 * Null means "not in the cache": the WebView then loads the URL itself.
 */
public class QuickWeb {

    private static final String TAG = "QuickWeb";

    private static final QuickWeb instance = new QuickWeb();

    public static QuickWeb getInstance() {
        return instance;
    }

    private QuickWeb() {
    }

    public ZWebView.Response requestResource(Uri uri, String method, String cookie) {
        String url = uri.toString();
        // Only URLs FileUtil.isNeedLoad accepts are looked up; for any other URL, null sends the
        // WebView to the network.
        if (!FileUtil.isNeedLoad(url)) {
            return null;
        }
        try {
            // A failure opening the cached file is logged and falls through to null, so the page
            // still loads from its URL.
            InputStream in = new QuickConnection(uri, method, cookie).getResource();
            if (in != null) {
                // Every served file is declared UTF-8, whatever its type.
                return new ZWebView.Response(FileUtil.getMime(url), "UTF-8", in);
            }
        } catch (Exception e) {
            LogUtil.error(e, TAG);
        }
        return null;
    }
}
