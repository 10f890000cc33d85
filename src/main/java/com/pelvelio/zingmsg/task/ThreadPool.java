/*
 * Keeps one process-wide ExecutorService in a static volatile field. initThreadPool must run
 * first; until then both go overloads log an error and drop the task instead of running it.
 */
package com.pelvelio.zingmsg.task;

import android.util.Log;

import com.pelvelio.zingmsg.log.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    public static final String TAG = "ThreadPool";
    public static volatile ExecutorService threadPool = null;

    public static void initThreadPool(int max) {
        if (max > 0) {
            // A positive max below 3 becomes 3, so initThreadPool(1) gives a fixed pool of 3
            // threads; zero or negative gives an unbounded cached pool instead.
            if (max < 3) {
                max = 3;
            }
            threadPool = Executors.newFixedThreadPool(max);
        } else {
            threadPool = Executors.newCachedThreadPool();
        }
        Log.d(TAG, "init success...max thread: " + max);
    }

    public static ExecutorService getInstances() {
        return threadPool;
    }

    public static synchronized <U, R> void go(RunTask<U, R> runtask) {
        if (threadPool == null) {
            LogUtil.error("ThreadPool not init ...", TAG);
        } else {
            threadPool.execute(runtask);
        }
    }

    public static synchronized void go(Runnable runnable) {
        if (threadPool == null) {
            LogUtil.error("ThreadPool not init ...", TAG);
        } else {
            threadPool.execute(runnable);
        }
    }
}
