// Stand-in for the MixPush client library (a push service over the phone makers' push channels;
// not served by any registry). It registers with an id made on this machine and hands the messages
// given to it to the app's receiver.
package com.mixpush.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MixPushClient {

    /** The channel of this stand-in: ids are made on this machine. */
    public static final String PLATFORM_NAME = "local";

    private static final String TAG = "MixPushClient";
    private static final String PREFS = "mixpush";
    private static final String KEY_REG_ID = "regId";

    private static final MixPushClient INSTANCE = new MixPushClient();

    private volatile MixPushLogger logger;
    private volatile MixPushReceiver receiver;
    private volatile String platformRegId;

    public static MixPushClient getInstance() {
        return INSTANCE;
    }

    public void setLogger(MixPushLogger logger) {
        this.logger = logger;
    }

    public void setPushReceiver(MixPushReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Registers this device: the id is made once (a random UUID) and kept in the app's preferences,
     * so it stays the same across starts. The receiver is told afterwards, on the main thread, as a
     * push channel answers later.
     */
    public void register(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REG_ID, regId).apply();
        }
        platformRegId = regId;
        log("register " + PLATFORM_NAME + " " + regId);
        final MixPushPlatform platform = new MixPushPlatform(PLATFORM_NAME, regId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MixPushReceiver r = receiver;
                if (r != null) {
                    r.onRegisterSucceed(app, platform);
                } else {
                    log("register: no receiver");
                }
            }
        });
    }

    // ---- for runs and tests: a message arriving from the push channel -------------------------

    /** The id given by register, or null before it. */
    public String getRegId() {
        return platformRegId;
    }

    /** A notification arrives: the receiver's onNotificationMessageArrived gets it (main thread). */
    public void deliver(final Context context, final MixPushMessage message) {
        message.setPlatform(PLATFORM_NAME);
        log("arrived " + message.getTitle());
        onMain(new Runnable() {
            @Override
            public void run() {
                MixPushReceiver r = receiver;
                if (r != null) {
                    r.onNotificationMessageArrived(context, message);
                }
            }
        });
    }

    /** The user taps a delivered notification: the receiver's onNotificationMessageClicked gets it. */
    public void click(final Context context, final MixPushMessage message) {
        message.setPlatform(PLATFORM_NAME);
        log("clicked " + message.getTitle());
        onMain(new Runnable() {
            @Override
            public void run() {
                MixPushReceiver r = receiver;
                if (r != null) {
                    r.onNotificationMessageClicked(context, message);
                }
            }
        });
    }

    private void log(String content) {
        MixPushLogger l = logger;
        if (l != null) {
            l.log(TAG, content);
        }
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
