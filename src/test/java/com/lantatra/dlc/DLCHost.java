package com.lantatra.dlc;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.lantatra.dlc.service.DownloaderJobService;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part around the DLC extension, for the tests and the example: publishes a DLC on the
 * content server's folder and does the system's part of running the scheduled job.
 */
public class DLCHost {

    /**
     * Writes each (name, content) under root/1.0/id/ (1.0: the app's versionName 1.0.0 without
     * its last part) and a manifest.json listing them with their MD5.
     */
    public static void publish(File root, String id, String... nameContent) throws Exception {
        // 1.0 here must match the versionName prefix the extension builds its URLs from.
        File dir = new File(root, "1.0/" + id);
        JSONArray files = new JSONArray();
        // nameContent alternates name and content, so an odd count throws at i + 1.
        for (int i = 0; i < nameContent.length; i += 2) {
            byte[] content = nameContent[i + 1].getBytes();
            File file = new File(dir, nameContent[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            // BigInteger drops leading zero digits, so %032x pads back to 32 hex digits; signum 1
            // keeps the digest positive.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
            files.put(new JSONObject().put("name", nameContent[i]).put("checksum", md5));
        }
        // Also creates the folder when no files are given, so the manifest write still has a
        // parent.
        dir.mkdirs();
        Files.write(new File(dir, "manifest.json").toPath(),
                new JSONObject().put("dlc", new JSONObject().put("files", files)).toString().getBytes());
    }

    /** What JobScheduler does: starts the pending job on DownloaderJobService with its extras. */
    public static DownloaderJobService runScheduledJob() {
        JobScheduler scheduler = UnityPlayer.currentActivity.getSystemService(JobScheduler.class);
        // Throws if nothing is pending; the job is cancelled so a later call does not find and run
        // it again.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancel(job.getId());
        DownloaderJobService service = Robolectric.buildService(DownloaderJobService.class).create().get();
        // Only the job id, extras and transient extras are passed; the rest stay empty.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        return service;
    }

    /**
     * Runs the main looper until a Unity message holds text. skipBackoff keeps each file retry at
     * the first delay (500 ms) instead of the growing one (x4 per retry).
     */
    public static void waitForMessage(String text, boolean skipBackoff) throws InterruptedException {
        // Gives up silently after 60 s; the caller's assertions then report what is missing.
        long end = System.currentTimeMillis() + 60000;
        while (!hasMessage(text) && System.currentTimeMillis() < end) {
            // Reset before every idle, so a retry queued meanwhile waits 500 ms and the retries
            // fit within the timeout.
            if (skipBackoff) SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the download threads time to post their results to the main looper.
            Thread.sleep(10);
        }
    }

    public static boolean hasMessage(String text) {
        // The lock is held for the whole loop while downloads go on elsewhere.
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                // Matches against "method(argument)", so text may be a method name or an event
                // inside the argument.
                if ((m[1] + "(" + m[2] + ")").contains(text)) return true;
            }
        }
        return false;
    }
}
