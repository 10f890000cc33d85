// Stand-in for the WeChat open SDK (a sign-in, billing and sharing service; not served by any
// registry). WeChat is never installed here: nothing is sent, paid or signed in.
package com.tencent.mm.opensdk.modelmsg;

/** A shared message: title, description, thumbnail and its content object. */
public class WXMediaMessage {

    /** The content of a shared message (an image, a web page). */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
