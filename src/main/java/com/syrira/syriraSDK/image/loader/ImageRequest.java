/*
 * Turns a list of relative image paths into absolute URLs by prefixing BaseUrls.baseUrl, and
 * decodes each response stream into a Bitmap.
 */
package com.syrira.syriraSDK.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrira.syriraSDK.utils.BaseUrls;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class ImageRequest<T> extends Loader {
    private final List<String> urls;
    /**
     * Set by ImageLoader.display to the view that the result should go to, and read back in its
     * callbacks.
     */
    T target;

    public ImageRequest(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public final int getCount() {
        return urls.size();
    }

    /**
     * BitmapFactory yields null for data it cannot decode. An OutOfMemoryError is logged and also
     * yields null, which BitmapDownloader counts as a missing result for that index.
     */
    private static Bitmap decodeBitmap(InputStream inputStream) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (OutOfMemoryError error) {
            Logger2.log("OutOfMemory : " + error
                    .getMessage());
        }
        return bitmap;
    }

    @Override
    public final Object decode(InputStream inputStream) {
        return decodeBitmap(inputStream);
    }

    @Override
    public final URL getUrl(int i) throws MalformedURLException {
        // No separator is inserted, so the slash must already be on the base URL or on the path.
        return new URL(BaseUrls.baseUrl + this.urls.get(i));
    }
}
