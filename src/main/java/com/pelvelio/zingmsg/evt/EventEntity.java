package com.pelvelio.zingmsg.evt;

import java.util.Map;

/**
 * An event posted on the app's event bus: its code (e.g. ServiceConstants.ACTION_UPLOAD_IMG_FINISH),
 * the data that goes with it, and one more int the sender chooses.
 */
public class EventEntity {

    public final int code;
    /**
     * A raw map: its keys and values are whatever the sender of each code puts in.
     */
    public final Map data;
    public final int arg;

    public EventEntity(int code, Map data, int arg) {
        this.code = code;
        this.data = data;
        this.arg = arg;
    }
}
