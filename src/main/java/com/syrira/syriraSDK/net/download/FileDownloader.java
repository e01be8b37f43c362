/*
 * Downloads a batch of files into FileCache on a worker pool. Any URL whose hashed name already
 * exists in the cache directory is skipped. There is no load method: callers build a Task and
 * submit it to the public executor. Each index adds one entry to results when it is already cached
 * or when a 200 response of known length is handed to FileCache.save. That save copies the stream
 * later on FileCache's own thread. After the loop, a success or failure message is posted to the
 * main thread depending on whether every index produced an entry.
 */
package com.syrira.syriraSDK.net.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.net.download.cache.FileCache;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.utils.DigestHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FileDownloader {

    public interface Callback<T> {}
    final FileCache fileCache;

    public final ThreadPoolExecutor executor;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileDownloader(@NonNull Context context) {
        fileCache = new FileCache(context);
        // Same pool shape as BitmapDownloader: with the unbounded queue, at most 9 threads run,
        // and extra tasks wait.
        executor = new ThreadPoolExecutor(9, 128, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public final class Task<T> implements Runnable {
        Loader<T> loader;
        Callback<T> callback;

        public Task(Loader<T> loader, Callback<T> callback) {
            this.loader = loader;
            this.callback = callback;
        }

        @Override
        public final void run() {
            try {
                // one entry per file that is already cached or was downloaded
                List<Object> results = new ArrayList<>(loader.getCount());
                for (int i = 0; i < loader.getCount(); ++i) {
                    URL url = loader.getUrl(i);

                    if (loader != null) {
                        // The cache key is the hash of the whole URL, so two URLs that end in the
                        // same file name have their own cache entries.
                        String key = getFileName(url.toString());
                        if (key == null) {
                            throw new NullPointerException("key == null");
                        }
                        File file;
                        if (fileCache.enabled) {
                            file = new File(fileCache.getPath(key));
                            if (!file.exists()) {
                                file = null;
                            }
                        } else {
                            file = null;
                        }
                        if (file != null) {
                            // Only the count of entries matters for the outcome, so the stored
                            // value (an index here, a status code at 406) is never read.
                            results.add(i);
                            continue;
                        }
                    }

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    Loader.configure(connection);

                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        // A response with unknown length is skipped, so the batch reports failure.
                        if (connection.getContentLength() == -1) {
                            continue;
                        }

                        if (connection.getContent() == null) {
                            // Returning here leaves run without posting either message for the
                            // batch.
                            return;
                        }

                        // The stream is read and closed later by FileCache's single writer thread,
                        // so it must not be closed here.
                        BufferedInputStream bufferedInputStream =
                                new BufferedInputStream(connection.getInputStream());
                        // The entry is counted before the file is written, so a failed write in
                        // FileCache does not change this batch's result.
                        results.add(responseCode);
                        if(loader != null){
                            fileCache.save(getFileName(url.toString()), bufferedInputStream);
                        }
                    }
                }

                // For example, with 2 URLs where one response has length -1, results holds 1
                // entry, and 1 != 2 posts the failure message.
                if (results.size() == loader.getCount()) {
                    mainHandler.post(() -> notifySuccess());
                } else {
                    mainHandler.post(() -> notifyFailure());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                mainHandler.post(() -> notifyFailure());
            }
        }
        private void notifyFailure() {}
        private void notifySuccess(){}
        // the cache key of a URL: the hash of the whole URL, as DiskCache names images
        public static String getFileName(String url) {
            return DigestHelper.hash(url.getBytes(StandardCharsets.UTF_8));
        }
    }
}
