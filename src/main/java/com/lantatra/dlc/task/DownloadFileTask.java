/*
 * Puts one DLC file in place. Unless the download is forced, an existing readable file in the
 * store folder ends the task at once. Otherwise a DownloadTask fetches the file into a temporary
 * ".download" file, which is checked against the expected checksum and moved into the store
 * folder. On success a DLC_FILE_ADDED broadcast goes out, the checksum is cached in the DLC
 * preferences and onFinished runs. The failures handled here reach onError with a message and a
 * DLC error code. After a download, the callback runs from its completion handler rather than
 * within execute.
 */
package com.lantatra.dlc.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask implements ITask {

    public static final String TYPE = "DownloadFile";

    private ServiceBroadcaster broadcaster;
    private String dlcUrl;
    private String storePath;
    private String tmpPath;
    private Context context;
    private String filename;
    private String checksum;
    /**
     * Set from outside through setPriority and stays 0 until then.
     */
    private int priority;
    private boolean forceDownload;
    /**
     * WIFI unless cellular data was allowed, in which case ANY.
     */
    private ConnectionChecker.NETWORK_TYPE supportedNetworkType;
    private ConnectionChecker connectionChecker;

    public DownloadFileTask(Context context,
                            ServiceBroadcaster broadcaster,
                            String filename,
                            String dlcUrl,
                            String storePath,
                            String tmpPath,
                            String checksum,
                            boolean useCellularData,
                            ConnectionChecker connectionChecker) {

        // forceDownload defaults to false, so an existing file is kept.
        this(context, broadcaster, filename, dlcUrl, storePath, tmpPath, checksum, false, useCellularData, connectionChecker);
    }

    public DownloadFileTask(Context context,
                            ServiceBroadcaster broadcaster,
                            String filename,
                            String dlcUrl,
                            String storePath,
                            String tmpPath,
                            String checksum,
                            boolean forceDownload,
                            boolean useCellularData,
                            ConnectionChecker connectionChecker) {

        this.context = context;
        this.broadcaster = broadcaster;
        this.storePath = storePath;
        this.tmpPath = tmpPath;
        this.filename = filename;
        this.dlcUrl = dlcUrl;
        this.checksum = checksum;
        this.forceDownload = forceDownload;

        supportedNetworkType = useCellularData ? ConnectionChecker.NETWORK_TYPE.ANY : ConnectionChecker.NETWORK_TYPE.WIFI;

        this.connectionChecker = connectionChecker;
    }

    private boolean fileDownloaded() {
        File finalFile = new File(storePath, filename);

        // A file that exists but cannot be read counts as not downloaded and is fetched again.
        return (finalFile.exists() && finalFile.canRead());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public Object getData() {
        return new File(storePath, filename);
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    private String getTempName() {
        return filename + ".download";
    }

    private void persistFile() {
        File tmpFile = new File(tmpPath, getTempName());
        File finalFile = new File(storePath, filename);

        // Any older copy is removed first so the move lands on an empty path.
        if (finalFile.exists())
            finalFile.delete();

        finalFile.getParentFile().mkdirs();

        Tools.moveFile(tmpFile, finalFile);

        broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FILE_ADDED", null, finalFile.getAbsolutePath(), null);

        AneLogger.debug("dlc - %s persist file done at %s", filename, storePath);
    }

    private void updateCachedChecksum() {
        if (checksum == null)
            return;

        // Stored under the filename, so a later download of the same file overwrites the entry;
        // commit writes it before onFinished is called.
        SharedPreferences sharedPref = context.getSharedPreferences(DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(filename, checksum);
        editor.commit();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void execute(final ITaskCallback callback) {
        if (!forceDownload && fileDownloaded()) {
            callback.onFinished();
            return;
        }

        AneLogger.debug("dlc - %s doesn't exist locally, downloading...", filename);

        if (context != null) {
            // The download goes ahead when there is no connection at all or when the current one
            // matches the allowed type. Only a connection of a disallowed type, such as cellular
            // when only WIFI is allowed, ends in NO_WIFI_ERROR.
            if (!connectionChecker.isConnected() || connectionChecker.supportsNetworkType(supportedNetworkType)) {
                final File file = new File(tmpPath, getTempName());

                file.getParentFile().mkdirs();

                // A leftover partial file is removed, so DownloadTask finds length 0, asks for the
                // range from byte 0 and writes a new file.
                if (file.exists())
                    file.delete();

                DownloadTask downloadTask = new DownloadTask(file.getAbsolutePath(), new DownloadTask.TaskResponse() {
                    @Override
                    public void onCompleted(Boolean success, String errorMessage, int errorCode) {
                        boolean checksumEquals = false;
                        String generatedChecksum = null;

                        AneLogger.debug("dlc - %s completed. response: %s", filename, success.toString());

                        // A failed download or a missing file skips straight to onError with the
                        // message and code that DownloadTask gave.
                        if (success && file.exists() && file.canRead()) {
                            try {
                                if (checksum != null) {
                                    byte[] fileBytes = Tools.fileToByteArray(file);
                                    generatedChecksum = Tools.getChecksum(fileBytes);
                                    // The comparison ignores case, so "ABC123" and "abc123" match;
                                    // when no checksum was expected, any file is accepted.
                                    checksumEquals = checksum.toLowerCase().equals(generatedChecksum.toLowerCase());
                                } else {
                                    checksumEquals = true;
                                }

                                if (checksumEquals) {
                                    // The file is moved before its checksum is cached, and the
                                    // callback runs last.
                                    persistFile();
                                    updateCachedChecksum();
                                    callback.onFinished();
                                    return;
                                } else {
                                    errorMessage = String.format("Wrong checksum. Current: %s. Expected: %s", generatedChecksum, checksum);
                                    errorCode = DLC.CHECKSUM_ERROR;

                                    AneLogger.warn(errorMessage);
                                }
                            } catch (OutOfMemoryError outofmemory) {
                                AneLogger.warn(outofmemory.toString());
                                errorMessage = DLC.NO_SPACE_ERROR_MSG;
                                errorCode = DLC.NO_SPACE_ERROR;
                            } catch (IOException exception) {
                                AneLogger.warn(exception.toString());
                            }
                        }

                        callback.onError(errorMessage, errorCode);
                    }
                });

                // The URL is the only argument; the download runs in the background and
                // onCompleted runs once it ends.
                downloadTask.execute(dlcUrl);
            } else {
                AneLogger.debug("dlc - wifi connection is not available and cellular data is not allowed");
                callback.onError("Wifi connection not available and cellular data is not allowed", DLC.NO_WIFI_ERROR);
            }
        } else {
            AneLogger.debug("dlc - context not defined");
            callback.onError("Context is null", DLC.NO_CONTEXT_ERROR);
        }
    }

    public String getFilename() {
        return filename;
    }
}
