package com.syrira.syriraSDK.core.net.media.loader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.syrira.syriraSDK.utils.DigestHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk cache of downloaded images, rooted at syriraSdk_cache/images/ under the app cache dir;
 * writes are serialized on one background thread.
 */
public final class DiskCache {
    public final String directory;
    public final boolean enabled;
    private final ExecutorService executor;

    public DiskCache(Context context) {
        directory = context.getApplicationContext()
                .getCacheDir()
                .getAbsolutePath() + "/syriraSdk_cache/images/";
        File file = new File(directory);
        // mkdirs also returns false when the directory already exists, so its result is ignored
        // and existence is checked instead.
        file.mkdirs();
        // Disabled when the directory could not be created, so reads miss and writes are skipped.
        this.enabled = file.exists();
        // There is one thread, so writes run in submission order and two saves of one key never
        // overlap.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The file name for a URL: the hash of the whole URL, so two images with the same last path
     * segment do not share an entry.
     */
    public static String getFileName(String url) {
        // The name always ends in .png, to match the format that save writes.
        return DigestHelper.hash(url.getBytes(StandardCharsets.UTF_8)) + ".png";
    }

    public final void save(String key, Bitmap bitmap) {
        // Returns at once; the file is written later on the executor thread.
        executor.execute(() -> writeToFile(key, bitmap));
    }

    private void writeToFile(String key, Bitmap bitmap) {
        if (!enabled) return;
        // false truncates the file, so a later save of the same key replaces it.
        try (FileOutputStream outputStream = new FileOutputStream(new File(directory, key), false)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            // A failed write is only logged, and the entry stays missing.
            Log.e("Error", "Error :" + e.getMessage());
        }
    }
}
