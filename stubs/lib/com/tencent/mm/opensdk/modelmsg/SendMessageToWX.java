// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/** Sharing a message to a chat or to the timeline. */
public class SendMessageToWX {

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
