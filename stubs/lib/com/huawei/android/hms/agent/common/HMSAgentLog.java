// Stand-in for the Huawei push agent's HMSAgentLog (a push service library; not served by any
// registry): the log callback interface the app implements to take the agent's log lines.
package com.huawei.android.hms.agent.common;

public final class HMSAgentLog {

    /** Receives the agent's log lines by level. */
    public interface IHMSAgentLogCallback {
        void logD(String tag, String logMessage);

        void logV(String tag, String logMessage);

        void logI(String tag, String logMessage);

        void logW(String tag, String logMessage);

        void logE(String tag, String logMessage);
    }

    private HMSAgentLog() {
    }
}
