package com.syrira.syriraSDK.data.network.request.http;

import java.util.HashMap;

/**
 * The parts of one request, gathered before its NetworkTask is built.
 */
public final class RequestParams {
    /**
     * These are plain mutable fields with no checks, and any of them may be left null.
     */
    public String baseUrl;
    public String endpoint;
    public HttpMethod method;
    public RequestType type;
    public HashMap<String, String> params;
    public HashMap<String, String> headers;
    public Object body;
    public Object options;
    public ResponseCallback callback;
}
