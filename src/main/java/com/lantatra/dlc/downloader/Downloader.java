/*
 * Defines the common download controller and picks an implementation by platform level: job
 * scheduling from Android O upward, a bound service below it.
 */
package com.lantatra.dlc.downloader;

import android.content.Context;
import android.os.Build;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.FileDownloadPriority;

import java.util.Map;

import org.json.JSONArray;

public abstract class Downloader {

    protected Context context;
    /**
     * Held by reference, not copied, so changes the owner makes later are what the next priority
     * update sends.
     */
    protected Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities;

    protected Downloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        this.context = context;
        this.dlcFilesPriorities = dlcFilesPriorities;
    }

    public abstract void start(JSONArray dlcs);
    public abstract void updateFilesPriority();

    /**
     * The default stop only logs; the service-bound variant overrides it.
     */
    public void stop() {AneLogger.debug("Downloader stopped");}

    public static Downloader createDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new API26Downloader(context, dlcFilesPriorities);

        return new LegacyDownloader(context, dlcFilesPriorities);
    }
}
