// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** WeChat sign-in. */
public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
