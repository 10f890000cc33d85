/*
 * Declares callbacks for a web page host: load progress, full-screen video view, web view
 * visibility, image click hooks and progress bar hiding.
 */
package com.pelvelio.zingmsg.web.inter;

import android.view.View;

public interface IWebPageView {

    void startProgress(int newProgress);

    void showVideoFullView();

    void hideVideoFullView();

    void showWebView();

    void hideWebView();

    void addImageClickListener();

    void fullViewAddView(View view);

    void hideProgressBar();

}
