/*
 * A Runnable that writes a byte array to a path through FileUtil.writeFile when run, for use on a
 * thread pool.
 */
package com.pelvelio.zingmsg.web;

import com.pelvelio.zingmsg.log.LogUtil;

public class WriteFileThread implements Runnable {

    private static final String TAG = "WriteFileThread";
    private byte[] saveData;
    private String path;

    public WriteFileThread(String path, byte[] saveData) {
        this.saveData = saveData;
        this.path = path;
    }

    @Override
    public void run() {
        // The outcome is only logged; failure is not reported back to whoever queued the task.
        if (FileUtil.writeFile(saveData, path)) {
            LogUtil.debug("WriteFile success " + path,TAG);
        } else {
            LogUtil.debug("WriteFile fail  " + path,TAG);
        }
    }
}
