/*
 * A Loader over relative paths joined to BaseUrls.baseUrl, as in ImageRequest, but with no
 * decoding. FileDownloader.Task reads only getCount and getUrl from its loader.
 */
package com.syrira.syriraSDK.net.download;

import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.utils.BaseUrls;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class UrlListSource<T> extends Loader<T> {
    private final List<String> urls;

    public UrlListSource(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public final int getCount() {
        return urls.size();
    }

    @Override
    public final T decode(InputStream inputStream) {
        // Always null. BitmapDownloader treats a null decode as a missing result, so with that
        // class every fetched URL would leave its index empty.
        return null;
    }

    @Override
    public final URL getUrl(int i) throws MalformedURLException {
        // Plain concatenation with no separator, the same rule as ImageRequest.getUrl.
        return new URL(BaseUrls.baseUrl + this.urls.get(i));
    }
}
