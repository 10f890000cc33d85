package com.pelvelio.zingmsg.ui;

import android.view.View;

import com.pelvelio.zingmsg.web.inter.IWebPageView;

/**
 * Minimal main screen, only so the alert service's notification and the push handler have the
 * activity they open; the main-screen issue writes the whole one.
 */
public class WebViewActivity extends BaseActivity implements IWebPageView {
    private static final String TAG = "WebViewActivity";

    @Override
    protected String getTAG() {
        return TAG;
    }

    @Override
    protected void netErrRetry() {
    }

    @Override
    protected int initLayout() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initData() {
    }

    @Override
    public void startProgress(int newProgress) {
    }

    @Override
    public void showVideoFullView() {
    }

    @Override
    public void hindVideoFullView() {
    }

    @Override
    public void showWebView() {
    }

    @Override
    public void hindWebView() {
    }

    @Override
    public void addImageClickListener() {
    }

    @Override
    public void fullViewAddView(View view) {
    }

    @Override
    public void hindProgressBar() {
    }
}
