/*
 * Shared engine behind both downloader services. It owns one DLCElementsHandler, a
 * ServiceBroadcaster and a ConnectionChecker built from the host service, and forwards calls to
 * them. Callers add DLCs first, may set the priority map, then call init to start. When the
 * element handler reports that all DLCs are done, a DLC_STOP broadcast goes out and the host's
 * callback runs; dispose releases the connection checker when the host ends.
 */
package com.lantatra.dlc.service;

import android.app.Service;
import android.os.Bundle;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.connection.IConnectivityState;
import com.lantatra.dlc.exceptions.DLCDataDeserializationException;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderServicesHelper {

    private DLCElementsHandler dlcsElementsHandler;
    private Service service;

    private DownloaderHelperCallbacks callbacks;
    private ServiceBroadcaster broadcaster;
    private ConnectionChecker connectionChecker;

    /**
     * The broadcaster and checker must exist before the element handler is created, because it
     * receives both.
     */
    public DownloaderServicesHelper(Service service, DownloaderHelperCallbacks callback) {
        this.service = service;
        callbacks = callback;

        broadcaster = new ServiceBroadcaster(service);
        connectionChecker = ConnectionChecker.createConnectionChecker(service);

        createDLCSElementHandler();
    }

    private void createDLCSElementHandler() {
        if (dlcsElementsHandler == null) {
            dlcsElementsHandler = new DLCElementsHandler(service.getBaseContext(), broadcaster, new DLCElementsHandler.CompletionHandler() {

                @Override
                public void onDLCsCompleted() {
                    AneLogger.debug("all dlcs downloaded");
                    // This is the only call to finishDownloader and it passes true, so DLC_STOP is
                    // always broadcast before the host is told.
                    finishDownloader(true);
                }

            }, connectionChecker);
        }
    }

    private void finishDownloader(boolean success) {

        AneLogger.debug("finishing downloader");

        if (success)
            broadcaster.dispatchEvent("com.lantatra.dlc.DLC_STOP", null, 0);

        callbacks.onDownloaderComplete();
    }

    /**
     * Reads the "dlcsData" string as a JSON array whose items are serialized DLCs, and
     * deserializes and adds each one in order. On a parse error, items already added stay added,
     * the rest are skipped, a DLC_INIT_ERROR broadcast carries the message and false is returned.
     * For example, an array of three whose second item is malformed leaves one DLC added and
     * returns false.
     */
    public boolean addDLCs(Bundle b) {
        Throwable deserializationError = null;

        String dlcsData = b.getString("dlcsData");

        try {
            JSONArray jsonDLCs = new JSONArray(dlcsData);

            int dlcsCount = jsonDLCs.length();
            for (int i = 0; i < dlcsCount; i++) {
                String jsonDLC = jsonDLCs.getString(i);
                dlcsElementsHandler.addDLC(DLCData.deserialize(jsonDLC));
            }
        } catch (JSONException | DLCDataDeserializationException e) {
            deserializationError = e;
        }

        if (deserializationError != null) {
            String errorMessage = deserializationError.getMessage();
            AneLogger.warn(errorMessage);
            deserializationError.printStackTrace();

            broadcaster.dispatchEvent("com.lantatra.dlc.DLC_INIT_ERROR", errorMessage, 0);
            return false;
        }

        return true;
    }

    public void dispose() {
        if (connectionChecker != null)
            connectionChecker.dispose();
    }

    public DLCElementsHandler getDLCElementsHandler() {
        return dlcsElementsHandler;
    }

    public void init() {
        dlcsElementsHandler.init();
    }

    public boolean isConnected() {
        return connectionChecker.isConnected();
    }

    public void setConnectivityHandler(IConnectivityState handler) {
        connectionChecker.setHandler(handler);
    }

    public void setFilesPriority(Map<String, Map<String, FileDownloadPriority>> map) {
        dlcsElementsHandler.setFilesPriority(map);
    }

    public void stop() {
        dlcsElementsHandler.stop();
    }

    public interface DownloaderHelperCallbacks {
        void onDownloaderComplete();
    }
}
