/*
 * Hands the download to a platform job instead of running it here, passing the DLC list and file
 * priorities to the job service as transient extras. start stores the list and schedules the job.
 * A later priority update reschedules under the same job id, using the stored list and the map's
 * current contents.
 */
package com.lantatra.dlc.downloader;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.service.DownloaderJobService;

import java.util.Map;

import org.json.JSONArray;

@TargetApi(Build.VERSION_CODES.O)
public class API26Downloader extends Downloader {

    /**
     * Because the id is fixed, each new schedule replaces any job already scheduled under this id
     * rather than adding a second one.
     */
    private final int JOB_ID = 123;

    private String dlcs = "";
    /**
     * Reflects only whether the last schedule call succeeded, not whether the job is still running
     * or has finished.
     */
    private boolean running = false;

    public API26Downloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesToDownload) {
        super(context, dlcFilesToDownload);
    }

    private Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("dlcsData", dlcs);
        bundle.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(dlcFilesPriorities));

        return bundle;
    }

    private JobInfo createJobInfo() {
        ComponentName componentName = new ComponentName(context, DownloaderJobService.class);

        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setTransientExtras(createBundle())
                .build();

        return jobInfo;
    }

    private void scheduleJob() {
        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int resultCode = jobScheduler.schedule(createJobInfo());

        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            running = true;
            AneLogger.debug("Job scheduled successfully");
        }else {
            running = false;
            AneLogger.warn("Job scheduling failed");
        }
    }

    @Override
    public void start(JSONArray dlcsJson) {
        this.dlcs = dlcsJson.toString();

        scheduleJob();
    }

    @Override
    public void updateFilesPriority() {
        // Skipped before any successful start, so no job is scheduled without a stored list, and
        // also skipped when there are no priorities to send.
        if (running && !dlcFilesPriorities.isEmpty())
            scheduleJob();
    }
}
