/*
 * Handles events from the mixed push library. A registration stores the push id under a platform
 * name, a click is only logged, and an arriving message whose intent URI carries an alertMsgR
 * field has that field cut out and parsed into an AlertInfo. That alert's id is then reported back
 * through ZingApi.sendSyncOK.
 */
package com.pelvelio.zingmsg.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.mixpush.core.MixPushMessage;
import com.mixpush.core.MixPushPlatform;
import com.mixpush.core.MixPushReceiver;
import com.pelvelio.zingmsg.domain.AlertInfo;
import com.pelvelio.zingmsg.http.ZingApi;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.RomUtils;
import com.pelvelio.zingmsg.tools.ZUtil;

/**
 * 推送接口
 *
 */
public class ZMixPushReceiver extends MixPushReceiver {
    public final static String TAG ="ZMixPushReceiver";
    @Override
    public void onRegisterSucceed(Context context, MixPushPlatform mixPushPlatform) {
        // The platform name goes through transformRomType first, so "mi" is stored as
        // RomUtils.getTypeMi() and other names unchanged.
        ZUtil.savaPushId(mixPushPlatform.getRegId(), context, transformRomType(mixPushPlatform.platformName));
    }

    @Override
    public void onNotificationMessageClicked(Context context, MixPushMessage mixPushMessage) {
        LogUtil.debug("onNotificationMessageClicked " + (mixPushMessage!= null?mixPushMessage.getTitle():" null"),TAG);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MixPushMessage mixPushMessage) {
        LogUtil.debug("onNotificationMessageArrived " + LogUtil.toJson(mixPushMessage),TAG);
        if(mixPushMessage != null && !TextUtils.isEmpty(mixPushMessage.getIntenturi()) && mixPushMessage.getIntenturi().contains("alertMsgR")) {
            try {
                // The value starts 10 characters after the index of "alertMsgR=", the length of
                // that key, and ends before "S.rom". For "x;alertMsgR=ab12;S.rom=mi" it yields
                // "ab12;". If "S.rom" is absent or comes first, substring throws and the catch
                // below logs it.
                String msgR = mixPushMessage.getIntenturi().substring(mixPushMessage.getIntenturi().indexOf("alertMsgR=")+10,mixPushMessage.getIntenturi().indexOf("S.rom"));
                if(!TextUtils.isEmpty(msgR)) {
                    AlertInfo info = ZUtil.parseAlertStr(msgR);
                    // Only a parsed alert with a non-empty alertId is reported.
                    if (info != null && !TextUtils.isEmpty(info.alertId)) {
                        ZingApi.sendSyncOK(info.alertId, context, null, false);
                    }
                }
                LogUtil.debug("onNotificationMessageArrived alertMsgR:" + msgR,TAG);
            } catch (Exception e) {
                LogUtil.error(e,TAG);
            }
        }
    }

    /**
     * Only "mi" is remapped; any other value, null included, is returned as given.
     */
    public static String transformRomType(String type) {
        if("mi".equals(type)) {
            return RomUtils.getTypeMi();
        }
        return type;
    }
}
