/*
 * Process-wide helper, reached through one eagerly created instance, that starts services with
 * exceptions caught and logged. It also keeps a screen-state receiver that shows a one-pixel
 * activity when the screen turns off and finishes it when the user unlocks. registerReceiver must
 * run before unRegisterReceiver has anything to remove. On user-present the LockReceiver finishes
 * whatever Activity was last handed to setOnePixelActivity. Both startServiceSafe overloads share
 * the hasStartAlertService flag, which decides their return value.
 */
package com.pelvelio.zingmsg.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.service.AlertService;
import com.pelvelio.zingmsg.ui.OnePActivity;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ServiceManager {

    private static final String TAG = "ServiceManager";

    private static ServiceManager instance;
    // default interval 2 min，
    public static final int DEFAULT_WAKE_UP_INTERVAL = 2 * 60 * 1000;
    // minimal interval 1 min
    public static final int MINIMAL_WAKE_UP_INTERVAL = 60 * 1000;

    // use to set up foreground service
    public static final int GRAY_SERVICE_ID = 1091;
    /**
     * Set by the first startServiceSafe call of either form that the system accepts; the value
     * is not tied to which service was started.
     */
    public boolean hasStartAlertService = false;

    static {
        instance = new ServiceManager();
    }

    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * register receivers to listen for screen state
     *
     * @param ctx
     */
    public void registerReceiver(Context ctx) {
        // Each call makes a fresh receiver and overwrites the field, so only the latest one can
        // later be unregistered; the filter takes exactly the three actions LockReceiver handles.
        lockReceiver = new LockReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        ctx.registerReceiver(lockReceiver, intentFilter);
    }

    /**
     * unregister receivers
     *
     * @param ctx
     */
    public void unRegisterReceiver(Context ctx) {
        if (lockReceiver != null) {
            ctx.unregisterReceiver(lockReceiver);
        }
    }

    /**
     * Returns whatever startServiceSafe returns, or false without trying when ctx is null.
     */
    public boolean startAlertServiceSave(Context ctx) {
        boolean ret = false;
        if (ctx != null) {
            ret = startServiceSafe(ctx, AlertService.class);
        } else {
            LogUtil.error("startAlertServiceSave null ctx", TAG);
        }
        return ret;
    }

    public boolean startAlertServiceParam(Context ctx, Map<String, String> val) {
        boolean ret = false;
        if (ctx != null) {
            ret = startServiceSafe(ctx, AlertService.class, val);
        } else {
            LogUtil.error("startAlertServiceParam null ctx", TAG);
        }
        return ret;
    }

    public boolean startServiceSafe(Context ctx, Class<? extends Service> service, Map<String, String> val) {
        LogUtil.debug("startServiceSafe param " + service.getSimpleName() + " " + (val != null ? JSONU.toJsonStr(val) : null), TAG);

        try {
            Intent intent = new Intent(ctx, service);
            // Only when there are values does the intent get an action (the service's simple class
            // name) and one string extra per entry; with a null or empty map it is a plain
            // explicit intent.
            if (val != null && val.size() > 0) {
                intent.setAction(service.getSimpleName());
                for (Map.Entry<String, String> entry : val.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            // startService can throw, for example the IllegalStateException newer Android versions
            // raise for a start from the background; that is logged and reported as false without
            // touching the flag.
            ctx.startService(intent);
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            return false;
        }
        // A refused start returns false; else the first call in the process returns false and
        // every later call returns true.
        if (!hasStartAlertService) {
            hasStartAlertService = true;
            return false;
        }
        return hasStartAlertService;
    }

    public boolean startServiceSafe(Context ctx, Class<? extends Service> service) {
        LogUtil.debug("startServiceSafe " + service.getSimpleName(), TAG);
        try {
            ctx.startService(new Intent(ctx, service));
        } catch (Exception e) {
            LogUtil.error(e, TAG);
            return false;
        }
        if (!hasStartAlertService) {
            hasStartAlertService = true;
            return false;
        }
        return hasStartAlertService;
    }

    /**
     * Clamps to at least one minute: 30000 gives 60000, and 120000 stays 120000.
     */
    public static int getWakeUpInterval(int interval) {
        // make sure wake up interval is large than MINIMAL_WAKE_UP_INTERVAL
        return Math.max(interval, ServiceManager.MINIMAL_WAKE_UP_INTERVAL);
    }

    private LockReceiver lockReceiver;

    /**
     * Screen-on needs no work; only screen-off and unlock change the one-pixel activity.
     */
    class LockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    startOnePixelActivity(context);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    break;
                case Intent.ACTION_USER_PRESENT:
                    destroyOnePixelActivity();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Held weakly so this long-lived singleton does not keep a finished activity in memory; it
     * stays null until setOnePixelActivity is called.
     */
    private WeakReference<Activity> mActivity;

    public void setOnePixelActivity(Activity activity) {
        this.mActivity = new WeakReference<>(activity);
    }

    private void startOnePixelActivity(Context context) {
        Intent intent = new Intent(context, OnePActivity.class);
        // The receiver's context is not an Activity, so the new-task flag is needed to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void destroyOnePixelActivity() {
        // Nothing happens if no activity was registered or it has already been collected.
        if (mActivity != null) {
            Activity activity = mActivity.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Briefly enters the foreground with an empty notification, then stops itself.
     */
    public static class GrayInnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            startForeground(GRAY_SERVICE_ID, new Notification());
            // stopForeground(true) also removes the notification just posted; the returned start
            // mode is the base class default.
            stopForeground(true);
            stopSelf();

            return super.onStartCommand(intent, flags, startId);
        }
    }
}
