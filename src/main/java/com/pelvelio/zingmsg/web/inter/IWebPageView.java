package com.pelvelio.zingmsg.web.inter;

import android.view.View;

/**
 * Operations a web page screen provides to show or hide its web, video and progress views.
 */
public interface IWebPageView {

    void startProgress(int newProgress);

    void showVideoFullView();

    void hindVideoFullView();

    void showWebView();

    void hindWebView();

    void addImageClickListener();

    void fullViewAddView(View view);

    void hindProgressBar();

}
