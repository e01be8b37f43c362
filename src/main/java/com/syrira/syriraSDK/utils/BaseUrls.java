package com.syrira.syriraSDK.utils;

/**
 * Where the SDK's backend and its images are served from. The host app sets both, each ending in
 * "/", before startSession; endpoints and image paths are appended to them.
 */
public final class BaseUrls {
    /**
     * Empty until set, so a URL built before then is only the endpoint path.
     */
    public static String baseUrl = "";
    public static String imagesUrl = "";

    private BaseUrls() {
    }
}
