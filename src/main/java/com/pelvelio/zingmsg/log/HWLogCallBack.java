/*
 * Routes HMS agent log output into LogUtil. Debug, verbose, info and warning messages all go to
 * LogUtil.debug, and only errors go to LogUtil.error.
 */
package com.pelvelio.zingmsg.log;

import com.huawei.android.hms.agent.common.HMSAgentLog;

public class HWLogCallBack implements HMSAgentLog.IHMSAgentLogCallback {
    @Override
    public void logD(String tag, String logMessage) {
        // LogUtil takes the message before the tag, the reverse of this callback's order.
        LogUtil.debug(logMessage,tag);
    }

    @Override
    public void logV(String tag, String logMessage) {
        LogUtil.debug(logMessage,tag);
    }

    @Override
    public void logI(String tag, String logMessage) {
        LogUtil.debug(logMessage,tag);
    }

    @Override
    public void logW(String tag, String logMessage) {
        LogUtil.debug(logMessage,tag);
    }

    @Override
    public void logE(String tag, String logMessage) {
        LogUtil.error(logMessage,tag);
    }
}
