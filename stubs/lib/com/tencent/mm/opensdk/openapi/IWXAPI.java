// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** The handle the app talks to WeChat through. */
public interface IWXAPI {

    /** Registers the app id with the WeChat app; true once registered. */
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** Hands a request (sign-in, share, pay, mini program) to WeChat; true if it was taken. */
    boolean sendReq(BaseReq req);
}
