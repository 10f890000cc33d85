package com.pelvelio.zingmsg.target.model;

/**
 * One event received from a push target: the target it came from, its title, its content (the
 * message, or the registration id or alias) and its extra payload.
 */
public class ReceiverInfo {
    private final PushTarget pushTarget;
    private final String title;
    private final String content;
    private final String extra;

    /**
     * Fields are fixed at creation and any may be null: registration events carry no title or
     * extra.
     */
    public ReceiverInfo(PushTarget pushTarget, String title, String content, String extra) {
        this.pushTarget = pushTarget;
        this.title = title;
        this.content = content;
        this.extra = extra;
    }

    public PushTarget getPushTarget() {
        return pushTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExtra() {
        return extra;
    }
}
