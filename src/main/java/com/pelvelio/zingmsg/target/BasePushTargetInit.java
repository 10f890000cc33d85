/*
 * Base for push-channel setup classes. It keeps the Application given at construction and the
 * alias set by setAlias, which stores receiverAlias and ignores its context and receiverInfo
 * arguments.
 */
package com.pelvelio.zingmsg.target;

import android.app.Application;
import android.content.Context;

import com.pelvelio.zingmsg.target.model.ReceiverInfo;

/**
 * push 注册 及 handle
 */
public abstract class BasePushTargetInit {
    protected static int MAX_RETRY_COUNT = 3;
    protected Application mApplication;
    protected String mAlias;

    public BasePushTargetInit(Application application) {
        this.mApplication = application;
    }

    public void setAlias(Context context, String receiverAlias, ReceiverInfo receiverInfo) {
        this.mAlias = receiverAlias;
    }
}
