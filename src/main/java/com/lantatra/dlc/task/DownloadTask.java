/*
 * Downloads one URL with an HTTP GET into a local file, as an AsyncTask. doInBackground streams
 * the body into the file on a worker thread and records an error message and code. onPostExecute
 * then hands the boolean result and those two values to the TaskResponse on the main thread. The
 * request asks for a byte range starting at the file's current length, so an earlier partial file
 * can be continued, and free disk space is checked before writing.
 */
package com.lantatra.dlc.task;

import android.os.AsyncTask;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.DLC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Boolean> {

    private TaskResponse callback;
    private String path;
    private String errorMessage;
    private int errorCode;

    public interface TaskResponse {
        void onCompleted(Boolean success, String errorMessage, int errorCode);
    }

    public DownloadTask(String path, TaskResponse callback) {
        this.path = path;
        this.callback = callback;
    }

    /**
     * Both the early disk-space check and the IOException handler report this same message and
     * code.
     */
    private void fillMessageAndCodeForENOSPC() {
        errorMessage = DLC.NO_SPACE_ERROR_MSG;
        errorCode = DLC.NO_SPACE_ERROR;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        File file = new File(path);
        long fileSize = 0;
        long totalReadBytes = 0;
        URL url = null;

        errorMessage = null;
        errorCode = 0;

        try {
            try {
                url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("GET");

                // try to resume downloading previously downloaded chunk
                fileSize = file.length();
                // For a file of 1000 bytes this sends "bytes=1000-"; an absent file has length 0
                // and asks for "bytes=0-".
                connection.setRequestProperty("Range", "bytes=" + fileSize + "-");

                connection.connect();

                // expect HTTP 200 OK or 206 (partial content)
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    AneLogger.debug("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    errorMessage = connection.getResponseMessage();
                    // A 404 maps to DLC.FILE_NOT_FOUND; any other status, such as 500, is passed
                    // on as the code itself.
                    errorCode = connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND ? DLC.FILE_NOT_FOUND : connection.getResponseCode();
                    return false;
                }

                int fileLength = 0;

                // A 200 reply ignored the Range and carries the whole body, so the file starts over.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    fileSize = 0;

                input = connection.getInputStream();
                totalReadBytes = fileSize;

                // With a Content-Range, the content length covers only the remaining bytes, so the
                // total is the offset plus that length: 1000 bytes on disk and 500 sent give 1500.
                // Without it, the content length is taken as the total.
                if (connection.getHeaderField("Content-Range") != null)
                    fileLength = (int) (fileSize + connection.getContentLength());
                else {
                    AneLogger.debug("Server doesn't support 'Content-Range. skipping bytes already downloaded before'");
                    fileLength = connection.getContentLength();
                }

                long freeDiskSpace = file.getParentFile().getFreeSpace();

                AneLogger.debug("File: %s. Expected download size %d", url, fileLength);
                AneLogger.debug("Available disk space %d", freeDiskSpace);

                // The space check compares the bytes still to fetch; an unknown length (-1) always
                // passes.
                if (fileLength - fileSize > freeDiskSpace) {
                    AneLogger.warn("There is no space available to download file to disk. File: %s", url);
                    fillMessageAndCodeForENOSPC();
                    return false;
                }

                // Opened in append mode to go on after the bytes already in the file, else truncated.
                output = new FileOutputStream(file, fileSize > 0);

                byte data[] = new byte[4096];
                int count;

                // Each chunk is flushed as it is written, so an interrupted download leaves
                // everything read so far on disk for the next range request.
                while ((count = input.read(data)) != -1) {
                    totalReadBytes += count;

                    output.write(data, 0, count);
                    output.flush();

                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (totalReadBytes * 100 / fileLength));
                }

                connection.disconnect();
                output.close();
                input.close();
            } catch (IOException e) {
                AneLogger.warn(e.toString());
                String errorMessage = e.getMessage();
                // workaround to detect ENOSPC when it's raised in IOException message
                if ((errorMessage != null && (errorMessage.contains("ENOSPC") || errorMessage.contains("space")))
                        || file.getUsableSpace() < totalReadBytes) {
                    fillMessageAndCodeForENOSPC();
                }
                return false;
            }

        } catch (Exception e) {
            // Any other exception also returns false, with message null and code 0.
            AneLogger.warn(e.toString());
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a callback the result is dropped.
        if (this.callback != null)
            this.callback.onCompleted(result, errorMessage, errorCode);
    }
}
