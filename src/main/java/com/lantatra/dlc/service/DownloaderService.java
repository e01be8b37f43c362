/*
 * Runs the downloader as a started and bound Service. Each start intent carries DLC data that a
 * DownloaderServicesHelper parses and downloads, while bound clients send the files priority map
 * through a Messenger. Connectivity changes pause or resume the helper's element handler, and the
 * helper's completion callback stops the service. The helper is built in onCreate, so it exists
 * before any start command or message is handled.
 */
package com.lantatra.dlc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.lantatra.dlc.connection.IConnectivityState;

public class DownloaderService extends Service {

    private DownloaderServicesHelper helper;
    /**
     * The handler is created while the service object is constructed, so its messages are handled
     * on that thread's looper.
     */
    private Messenger messenger = new Messenger(new DownloaderHandler());

    @Override
    public IBinder onBind(Intent arg0) {
        AneLogger.debug("onBind");
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        AneLogger.debug("DownloaderService started");

        helper = new DownloaderServicesHelper(this, new DownloaderServicesHelper.DownloaderHelperCallbacks() {
            @Override
            public void onDownloaderComplete() {
                AneLogger.debug("DownloaderService finished");
                stopSelf();
            }
        });

        setConnectivityHandler();
    }

    @SuppressLint("HandlerLeak")
    class DownloaderHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message code 1 is the only one handled; any other what value is ignored.
                case 1:
                    // this message carries the files priority map
                    AneLogger.debug("Received priority file message");
                    Bundle bundle = msg.getData();

                    bundle.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
                    bundle.setClassLoader(FilesPriorityParcelable.class.getClassLoader());
                    bundle.setClassLoader(FileDownloadPriority.class.getClassLoader());

                    FilesPriorityContainerParcelable filesPriorityContainerParcelable =
                            bundle.getParcelable("filesPriorityMap");

                    helper.setFilesPriority(filesPriorityContainerParcelable.getMap());
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AneLogger.debug("onStartCommand");

        // The extras must carry a "dlcsData" string holding a JSON array; addDLCs describes the
        // parsing.
        boolean couldAddDLCs = helper.addDLCs(intent.getExtras());

        if (couldAddDLCs) {
            // When offline, init is skipped; the connectivity callbacks set below only pause or
            // resume the element handler.
            if (helper.isConnected())
                helper.init();

            // If the process is killed, the system restarts the service and delivers this same
            // intent again, so the DLCs are added again.
            return START_REDELIVER_INTENT;
        }
        else {
            // Nothing could be parsed, so the service stops itself and asks not to be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Disposing releases the helper's connection checker.
        if (helper != null)
            helper.dispose();

        AneLogger.debug("DownloaderService has been destroyed");
        super.onDestroy();
    }

    private void setConnectivityHandler() {
        helper.setConnectivityHandler(new IConnectivityState() {
            @Override
            public void onLost() {
                // pause
                DLCElementsHandler dlcElementsHandler = helper.getDLCElementsHandler();

                if (dlcElementsHandler != null)
                    dlcElementsHandler.pause();
            }

            @Override
            public void onAvailable() {
                // resume
                DLCElementsHandler dlcElementsHandler = helper.getDLCElementsHandler();

                if (dlcElementsHandler != null)
                    dlcElementsHandler.resume();
            }
        });
    }
}
