package com.pelvelio.zingmsg.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts; a call from a worker thread is posted to the main thread.
 */
public class ToastU {

    public static void show(final Context ctx, final String msg) {
        // A toast needs a looper thread, so calls from other threads go through the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        } else {
            // ctx and msg are held until the posted toast runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
