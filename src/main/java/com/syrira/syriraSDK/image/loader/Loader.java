/*
 * Abstract source of a numbered batch of URLs and of how to decode each response, with a
 * cancellation flag that callbacks check before delivering.
 */
package com.syrira.syriraSDK.image.loader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public abstract class Loader<T> {
    /**
     * Package-private, so only code in this package (ImageLoader.display) can cancel; isActive is
     * the public read side.
     */
    boolean cancelled = false;

    public abstract int getCount();

    public abstract T decode(InputStream inputStream);

    public abstract URL getUrl(int i) throws MalformedURLException;

    public final boolean isActive() {
        return !this.cancelled;
    }

    /**
     * A ProtocolException is only printed, and the connection is then used with its default
     * method.
     */
    public static void configure(HttpURLConnection httpURLConnection) {
        try {
            httpURLConnection.setRequestMethod("GET");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }
}
