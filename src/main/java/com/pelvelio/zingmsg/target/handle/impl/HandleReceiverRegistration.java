/*
 * Handles a registration event by logging the full ReceiverInfo as JSON, or null when it is
 * absent; no registration state is kept or changed here.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;
import com.pelvelio.zingmsg.tools.JSONU;

public class HandleReceiverRegistration implements BaseHandleListener {

    private static final String TAG = "HandleReceiverRegistrat";

    @Override
    public void handle(Context context, ReceiverInfo receiverInfo) {
        LogUtil.debug("HandleReceiverRegistrat : " + (receiverInfo == null ? null : JSONU.toJsonStr(receiverInfo)), TAG);
    }
}
