/*
 * Handles a received notification by logging the whole ReceiverInfo serialized to JSON through
 * JSONU, or null when none is given; it takes no other action.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;
import com.pelvelio.zingmsg.tools.JSONU;

/**
 * 收到通知 处理
 */
public class HandleReceiverNotification implements BaseHandleListener {
    private static final String TAG = "HandleReceiverNotificat";

    @Override
    public void handle(Context context, ReceiverInfo ri) {
        LogUtil.debug(" rev msg " + (ri == null ? null : JSONU.toJsonStr(ri)), TAG);
    }
}
