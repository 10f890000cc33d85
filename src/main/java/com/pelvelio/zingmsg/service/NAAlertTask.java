/*
 * Measures network download speed in a loop and publishes the result in the static volatile speed
 * field for other threads to read. run keeps writing speed while the shared static flag is true,
 * storing -1 when there is no connection or a measurement throws. The loop stops once the context
 * is gone or stopRunning is called. getNetSpeed fetches one resource while the bandwidth sampler
 * runs and returns the sampled rate, and isPoorNet classifies a reading.
 */
package com.pelvelio.zingmsg.service;

import android.content.Context;
import android.content.Intent;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.pelvelio.zingmsg.http.OkHttpUtils;
import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.ZUtil;

import java.lang.ref.WeakReference;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class NAAlertTask implements Runnable {
    private static final String TAG = "NAAlertTask";
    /**
     * Weak, so the task does not keep the context alive; it is null when the constructor got null,
     * so run stops on its first pass.
     */
    private WeakReference<Context> mctx;

    /**
     * Static, so stopping one task ends the loop of every instance.
     */
    public static boolean flag = true;

    /**
     * Kilobits per second from the connection class manager, or -1 for offline or a failed
     * measurement.
     */
    public static volatile double speed;

    public NAAlertTask(Context ctx) {
        if(ctx != null) mctx = new WeakReference<Context>(ctx);
    }

    public Context getCtx() {
        if(mctx != null) {
            Context tctx = mctx.get();
            if(tctx != null) return tctx;
        }
        return null;
    }
    @Override
    public void run() {
        while (isRunning()) {
            Context ctx = getCtx();
           if(ctx != null) {
               try {
                   if(!ZUtil.isNetworkConnected(ctx)) {
                      speed = -1;
                   } else {
                       speed = getNetSpeed(null);
                   }
               } catch (Exception e) {
                   LogUtil.error(e, TAG);
                   speed = -1;
               }
           } else {
               LogUtil.debug(" ctx is null loop ", TAG);
               stopRunning();
           }
        }
    }



    /**
     * Sends an Intent with action BROADCAST_NAME, carrying dowhat and dobiz under DOWHAT_KEY and
     * DATA_KEY; ctx must be non-null.
     */
    void sendBroadcast(String dowhat, String dobiz, Context ctx) {
        LogUtil.debug("sendBroadcast ：" + dowhat, TAG);
        Intent intent=new Intent(ServiceConstants.BROADCAST_NAME);
        intent.putExtra(ServiceConstants.DOWHAT_KEY,dowhat);
        intent.putExtra(ServiceConstants.DATA_KEY,dobiz);
        ctx.sendBroadcast(intent);
    }
    public static boolean isPoorNet(double speed) {
        // The threshold is 50 kbit/s, so -1 counts as poor and 120 does not.
        return speed < 50;
    }
    public synchronized static boolean isRunning(){
        return flag;
    }

    public synchronized static  void stopRunning(){
        flag=false;
    }

    public static double getNetSpeed(String urlstr) throws Exception {
        double speed = -1;
        // A null or empty URL falls back to a default resource, which run always uses by passing
        // null.
        if(StringUtils.isEmpty(urlstr)) urlstr = "https://www.baidu.com/favicon.ico";
        DeviceBandwidthSampler.getInstance().startSampling();
        Response okRes = OkHttpUtils.get().url(urlstr).build().execute();
        if(okRes != null && okRes.isSuccessful() ) {
            // A throwing request leaves the sampler running.
            DeviceBandwidthSampler.getInstance().stopSampling();
            okRes.close();
            // Read after sampling stops, so the reading includes this download; a null or
            // unsuccessful response leaves the result at -1.
            ConnectionQuality connectionQuality = ConnectionClassManager.getInstance().getCurrentBandwidthQuality();
            speed = ConnectionClassManager.getInstance().getDownloadKBitsPerSecond();
            LogUtil.debug("getNetSpeed quality:" + connectionQuality + " speed:" + speed, TAG);
        } else {
            DeviceBandwidthSampler.getInstance().stopSampling();
            if(okRes != null) okRes.close();
        }
        return speed;
    }
}
