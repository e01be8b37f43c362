/*
 * Runs the downloader as a scheduled job on API 26 and later. The DLC list and priority map come
 * from the job's transient extras and are handed to a DownloaderServicesHelper. The reschedule
 * flag links the three callbacks: it turns true once work starts and false when the helper reports
 * completion, and it is what both onStartJob and onStopJob return.
 */
package com.lantatra.dlc.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.FilesPriorityContainerParcelable;

@TargetApi(26)
public class DownloaderJobService extends JobService {

    private DownloaderServicesHelper helper;
    private JobParameters jobParams;
    private boolean reschedule;

    @Override
    public void onCreate() {
        AneLogger.debug("DownloaderJobService started");
    }

    @Override
    public void onDestroy() {
        AneLogger.debug("DownloaderJobService has been destroyed");
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Kept so the completion callback, which fires later, can pass the same parameters to
        // jobFinished.
        jobParams = params;
        helper = new DownloaderServicesHelper(this, new DownloaderServicesHelper.DownloaderHelperCallbacks() {
            @Override
            public void onDownloaderComplete() {
                AneLogger.debug("DownloaderJobService finished");
                reschedule = false;
                jobFinished(jobParams, false);
            }
        });

        final Bundle bundle = params.getTransientExtras();
        bundle.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
        boolean couldAddDLCs = helper.addDLCs(bundle);

        if (couldAddDLCs) {
            reschedule = true;
            FilesPriorityContainerParcelable filesPriorityContainerParcelable =
                    bundle.getParcelable("filesPriorityMap");
            helper.setFilesPriority(filesPriorityContainerParcelable.getMap());

            helper.init();
        }

        // True tells the system the job goes on asynchronously until jobFinished is called; false,
        // when addDLCs failed, ends the job at once.
        return reschedule;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        helper.stop();
        helper.dispose();

        // Still true here means the helper never completed, so the system is asked to run the job
        // again.
        return reschedule;
    }
}
