/*
 * Loads a batch of images on a worker pool and reports the whole batch once, on the main thread.
 * Each task walks the loader's URLs in index order. For each URL it tries the memory cache, then
 * the disk file named by DiskCache.getFileName, then an HTTP GET. Bitmaps decoded from the network
 * are stored in both caches. Success is posted only when every index produced a bitmap, and
 * otherwise failure is posted. Either callback is dropped if the loader was cancelled before the
 * main-thread message runs.
 */
package com.syrira.syriraSDK.image.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.syrira.syriraSDK.core.net.media.loader.cache.DiskCache;
import com.syrira.syriraSDK.core.net.media.loader.cache.MemoryCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BitmapDownloader {

    /**
     * On success the list holds one entry per index in URL order, because an entry is only
     * appended when that index succeeds and success needs all of them.
     */
    public interface Callback<T> {
        void onSuccess(Loader<T> loader, List<T> list);
        void onError(Loader<T> loader);
    }
    final MemoryCache memoryCache = new MemoryCache();
    final DiskCache diskCache;
    private final ThreadPoolExecutor executor;
    /**
     * Both callbacks are posted through this handler, so they always run on the UI thread and
     * never on a pool thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapDownloader(@NonNull Context context) {
        this.diskCache = new DiskCache(context);
        // With an unbounded LinkedBlockingQueue the pool never grows past the 9 core threads,
        // because the queue never fills and extra tasks just wait in it.
        this.executor = new ThreadPoolExecutor(9, 128, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Returns at once; the result arrives later through the callback on the main thread.
     */
    public final void load(Loader<Bitmap> loader, Callback<Bitmap> callback) {
        this.executor.execute(new Task<>(loader, callback));
    }

    final class Task<T> implements Runnable {
        Loader<T> loader;
        Callback<T> callback;

        public Task(Loader<T> loader, Callback<T> callback) {
            this.loader = loader;
            this.callback = callback;
        }

        @Override
        public final void run() {
            try {
                List<Object> results = new ArrayList<>(this.loader.getCount());
                for (int i = 0; i < this.loader.getCount(); ++i) {
                    URL url = this.loader.getUrl(i);

                    Bitmap bitmap = null ;
                    if(this.loader != null){

                        // The memory cache is keyed by the full URL string, so the same path under
                        // a different base URL is a separate entry.
                        Bitmap inMemoryBitmap = memoryCache.get(url.toString());
                        if (inMemoryBitmap != null) {
                            results.add(inMemoryBitmap);
                            continue;
                        }
                        String url2 = url.toString();
                        if (url2 == null) {
                            throw new NullPointerException("key == null");
                        }
                        // The disk key is derived from the whole URL, and the path at 78 is a
                        // plain concatenation of the directory and that key.
                        String key = DiskCache.getFileName(url2);
                        if (diskCache.enabled) {
                            String path = diskCache.directory + key;
                            File file = new File(path);
                            // A missing file or an undecodable one both leave the bitmap null, so
                            // the URL falls through to the network.
                            bitmap = file.exists() ? BitmapFactory.decodeFile(path) : null;
                        } else {
                            bitmap = null;
                        }
                        if (bitmap != null) {
                            results.add(bitmap);
                            // A disk hit is copied into memory so the next request for this URL
                            // stops at the memory check.
                            memoryCache.put(url.toString(), bitmap);
                            continue;
                        }
                    }

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    Loader.configure(connection);

                    final int responseCode = connection.getResponseCode();
                    // Any status other than 200 adds nothing for this index. For example, with 3
                    // URLs and one 404, results holds 2 entries, and 2 != 3 posts onError.
                    if (responseCode == 200) {
                        InputStream inputStream = connection.getInputStream();

                        Object result = loader.decode(inputStream);
                        if (result == null) {
                            // A decode failure leaves this index without an entry, which reports
                            // failure for the whole batch.
                            continue;
                        }
                        results.add(result);

                        if(loader != null){
                            // The cast relies on the loader decoding to Bitmap, as ImageRequest
                            // does.
                            memoryCache.put(url.toString(), (Bitmap) result);
                            // The bitmap is saved under the same key that the disk lookup at 76
                            // builds, so a later run finds it on disk.
                            diskCache.save(DiskCache.getFileName(url.toString()),
                                    (Bitmap) result);
                        }
                    }
                }

                if (results.size() == loader.getCount()) {
                    mainHandler.post(() -> notifySuccess(results));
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

        /**
         * The cancelled flag is read on the main thread at delivery time. A request that
         * ImageLoader replaced after the download started is therefore silently dropped.
         */
        private void notifyFailure() {
            if (loader.isActive() && callback != null) {
                callback.onError(loader);
            }
        }

        private void notifySuccess(List list) {
            if (loader.isActive() && callback != null){
                callback.onSuccess(loader, list);
            }
        }
    }
}
