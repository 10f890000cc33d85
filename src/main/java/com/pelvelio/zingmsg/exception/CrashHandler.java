package com.pelvelio.zingmsg.exception;

import android.content.Context;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.ZUtil;

/**
 * Writes an uncaught exception to the log, then hands it on to the handler that was in place
 * before (which ends the process as usual).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;

    private final String verName;
    private final Thread.UncaughtExceptionHandler before;

    private CrashHandler(String verName, Thread.UncaughtExceptionHandler before) {
        this.verName = verName;
        this.before = before;
    }

    /** Installs the handler once per process. */
    public static synchronized void init(Context ctx) {
        // Later calls do nothing. A second install would capture this handler as before and call
        // itself forever.
        if (instance == null) {
            // Keeps the handler that was in place so a crash still ends the process the usual way.
            instance = new CrashHandler(ZUtil.getVersionName(ctx), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The finally passes the crash on even when logging it throws.
        try {
            LogUtil.error("crash ver:" + verName + " thread:" + t.getName() + " " + LogUtil.fmtThrowable(e), TAG);
        } finally {
            if (before != null) {
                before.uncaughtException(t, e);
            }
        }
    }
}
