package com.pelvelio.zingmsg.service;

import android.app.job.JobParameters;

import com.pelvelio.zingmsg.tools.ServiceManager;

/**
 * The periodic job AlertService schedules: each run starts AlertService again.
 */
public class JobService extends android.app.job.JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        ServiceManager.getInstance().startAlertServiceSave(this);
        // False: the work is done here, so the job is not held open and needs no jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped run is not rescheduled.
        return false;
    }
}
