/*
 * Reacts to an opened notification by logging it and starting WebViewActivity, with the event's
 * extra passed under the "alertMsgR" key.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;
import android.content.Intent;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;
import com.pelvelio.zingmsg.ui.WebViewActivity;

public class HandleReceiverNotificationOpened implements BaseHandleListener {

    private static final String TAG="HandleReceiverNotiOpen";
    @Override
    public void handle(Context context, ReceiverInfo receiverInfo) {
        LogUtil.debug(" handle " + LogUtil.toJson(receiverInfo), TAG);

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("alertMsgR", receiverInfo.getExtra());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, and the context here may be any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
