/*
 * Drives downloads through a service that is both started and bound. start sends the DLC list in
 * the start intent and binds once; after the binding connects, file priorities go to the service
 * as messages over a Messenger. The calls and the connection callbacks share bound and
 * serviceMessenger, and stop or a disconnect clears them.
 */
package com.lantatra.dlc.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.service.DownloaderService;

import java.util.Map;

import org.json.JSONArray;

public class LegacyDownloader extends Downloader {

    private boolean bound;
    private Messenger serviceMessenger;

    public LegacyDownloader(Context context, Map<String, Map<String, FileDownloadPriority>> dlcFilesPriorities) {
        super(context, dlcFilesPriorities);
    }

    @Override
    public void start(JSONArray dlcs) {
        Bundle b = new Bundle();
        b.putString("dlcsData", dlcs.toString());

        Intent intent = new Intent(context, DownloaderService.class);
        intent.putExtras(b);
        context.startService(intent);
        // Every start delivers its list through startService, but a bind is requested only while
        // not yet bound, and bindService's result records whether that request was accepted.
        if (!bound) bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        if (bound) {
            // State is cleared before unbinding, so updateFilesPriority stops sending even if
            // unbindService throws.
            bound = false;
            serviceMessenger = null;
            AneLogger.debug("Unbinding DLC service");
            try {context.unbindService(connection);} catch (IllegalArgumentException e) {AneLogger.warn(e.toString());;}
        }
    }

    @Override
    public void updateFilesPriority() {
        if (serviceMessenger == null || dlcFilesPriorities.isEmpty()) return;

        // Message code 1 carries the whole priority map under the filesPriorityMap key, the same
        // key the job variant uses.
        Message msg = Message.obtain(null, 1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("filesPriorityMap", FilesPriorityContainerParcelable.build(dlcFilesPriorities));
        msg.setData(bundle);

        try {serviceMessenger.send(msg);}
        catch (RemoteException e) {
            AneLogger.warn(e.getMessage());
            e.printStackTrace();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AneLogger.debug("DLC service connected");
            bound = true;
            serviceMessenger = new Messenger(service);
            // Sends the current priorities as soon as the messenger exists, because any update
            // requested before this point was dropped.
            updateFilesPriority();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AneLogger.debug("DLC service disconnected");
            serviceMessenger = null;
            bound = false;
        }
    };
}
