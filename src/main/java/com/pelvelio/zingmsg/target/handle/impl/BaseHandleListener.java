/*
 * Callback contract that each push-event handler implements to act on one received ReceiverInfo.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;

import com.pelvelio.zingmsg.target.model.ReceiverInfo;

public interface BaseHandleListener {
    void handle(Context context, ReceiverInfo receiverInfo);
}
