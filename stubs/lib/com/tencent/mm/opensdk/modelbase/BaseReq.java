// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.modelbase;

/** A request handed to WeChat; the transaction names it in the answer. */
public abstract class BaseReq {
    public String transaction;
}
