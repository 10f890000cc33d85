/*
 * Checks the ways the app restarts AlertService. Boot and unlock broadcasts start it, and a
 * created AlertService schedules a persisted periodic job (id 2) whose JobService starts it again.
 * Turning the screen off opens the one-pixel OnePActivity, which finishes on unlock but not on
 * screen-on alone. Each check drains the queue of started services, so it sees only the starts
 * since the previous check.
 */
package com.pelvelio.zingmsg.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvelio.zingmsg.ui.OnePActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Keep-alive: the wake-up receivers, the scheduled job and the screen receiver's one-pixel activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepAliveTest extends BgTestBase {

    /**
     * Idling the main looper lets the registered receivers run. The loop then takes every queued
     * service start, so the queue is empty for the next call, and reports whether any of them
     * named AlertService.
     */
    private boolean alertServiceStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean started = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= AlertService.class.getName().equals(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void wakeUpsTheJobAndTheScreenReceiverKeepTheAlertServiceGoing() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alertServiceStarted());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(alertServiceStarted());

        ServiceController<AlertService> c = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2);
        assertEquals(JobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // Called only to drain the starts caused by building the service, so the check after
        // onStartJob sees the job's own start.
        alertServiceStarted();
        // onStartJob is called with null parameters, so the start path must not need them.
        Robolectric.buildService(JobService.class).create().get().onStartJob(null);
        assertTrue(alertServiceStarted());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent onePixel = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePActivity.class.getName(), onePixel.getComponent().getClassName());
        OnePActivity activity = Robolectric.buildActivity(OnePActivity.class, onePixel).create().get();
        // The activity's window is one pixel wide.
        assertEquals(1, activity.getWindow().getAttributes().width);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-on alone keeps the activity; only the unlock broadcast below finishes it.
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        stop(c);
    }
}
