package com.syrira.syriraSDK.net.download.cache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache rooted at syriraSdk_cache/sounds/ under the app cache dir, and writes are serialized
 * on one background thread.
 */
public final class FileCache {
    private final String directory;
    public final boolean enabled;
    private final ExecutorService executor;

    public FileCache(Context context) {
        directory = context.getApplicationContext()
                .getCacheDir()
                .getAbsolutePath() + "/syriraSdk_cache/sounds/";
        File file = new File(directory);
        file.mkdirs();
        // Disabled when the directory could not be created, so reads miss and writes are skipped.
        this.enabled = file.exists();
        executor = Executors.newSingleThreadExecutor();
    }

    public final String getPath(String key) {
        return directory + key;
    }

    public final void save(String key, InputStream inputStream) {
        // Returns at once, and the stream is read later on the executor thread, so the caller must
        // not close it or its connection first; it is closed here afterwards.
        executor.execute(() -> writeToFile(key, inputStream));
    }

    private void writeToFile(String key, InputStream inputStream) {
        if (enabled) {
            FileOutputStream outputStream = null;
            try {
                File file = new File(directory, key);
                // Overwrites any existing file; a failed read in the middle deletes the partial
                // file, so it is not left to count as a cache hit.
                outputStream = new FileOutputStream(file, false);
                byte[] buffer = new byte[8192];
                int len;

                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                new File(directory, key).delete();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("Error", "Error :" + e.getMessage());
                    }
                }
            }
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            Log.e("Error", "Error :" + e.getMessage());
        }
    }
}
