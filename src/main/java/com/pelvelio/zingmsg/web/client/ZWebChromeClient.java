/*
 * Forwards page load progress to the screen, and swaps the WebView for a full-screen view, such as
 * a video, while the page shows one. onShowCustomView and onHideCustomView share mCustomView and
 * mCustomViewCallback: a show while a view is already shown is refused at once, and a hide with
 * nothing shown does nothing.
 */
package com.pelvelio.zingmsg.web.client;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.web.inter.IWebPageView;

/**
 * Page progress and full-screen video, shown through the screen's IWebPageView.
 */
public class ZWebChromeClient extends WebChromeClient {

    private static final String TAG = "ZWebChromeClient";

    private final IWebPageView mIWebPageView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public ZWebChromeClient(IWebPageView mIWebPageView) {
        this.mIWebPageView = mIWebPageView;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mIWebPageView.startProgress(newProgress);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view at a time: the new request is answered as hidden at once, and
        // the view already shown stays.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        LogUtil.debug("onShowCustomView", TAG);
        mCustomView = view;
        mCustomViewCallback = callback;
        mIWebPageView.hideWebView();
        mIWebPageView.fullViewAddView(view);
        mIWebPageView.showVideoFullView();
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        LogUtil.debug("onHideCustomView", TAG);
        mIWebPageView.hideVideoFullView();
        mIWebPageView.showWebView();
        // Cleared before the callback runs, so a later hide returns at the guard above.
        mCustomView = null;
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
