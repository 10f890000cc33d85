/*
 * Handles an alias event by passing the event's content string to ZUtil.savaPushId, then logging
 * that content.
 */
package com.pelvelio.zingmsg.target.handle.impl;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.target.model.ReceiverInfo;
import com.pelvelio.zingmsg.tools.ZUtil;

import org.apache.commons.lang3.StringUtils;

public class HandleReceiverAlias implements BaseHandleListener {

    private static final String TAG="PushHandleReceiverAlias";

    @Override
    public void handle(Context context, ReceiverInfo receiverInfo) {
        // StringUtils.isNotEmpty rejects both null and empty content, so a null ReceiverInfo or
        // blank content skips the save but is still logged.
        if (receiverInfo != null && StringUtils.isNotEmpty(receiverInfo.getContent())) {
            ZUtil.savaPushId(receiverInfo.getContent(),context,null);
        }
        LogUtil.debug("HandleReceiverAlias handle "+(receiverInfo == null ? null : receiverInfo.getContent()),TAG);
    }
}
