/*
 * Handles a received push message by only writing its content to the debug log.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;

public class HandleReceiverMessage implements BaseHandleListener {

    private static final String TAG = "HandleReceiverMessage";

    @Override
    public void handle(Context context, ReceiverInfo receiverInfo) {
        // Callers must pass a non-null ReceiverInfo, since getContent is called on it directly.
        LogUtil.debug("HandleReceiverMessage handle " + receiverInfo.getContent(), TAG);
    }
}
