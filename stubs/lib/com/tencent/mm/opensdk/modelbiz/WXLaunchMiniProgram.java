// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Opening a WeChat mini program. */
public class WXLaunchMiniProgram {

    public static class Req extends BaseReq {
        public static final int MINIPROGRAM_TYPE_RELEASE = 0;

        public String userName;
        public String path;
        public int miniprogramType;
    }
}
