package com.syrira.syriraSDK.data.network.request.http;

/**
 * How the request body is encoded; DEFAULT sends it as JSON text.
 */
public enum RequestType {
    /**
     * NetworkTask does not branch on it; every POST body is sent as JSON.
     */
    DEFAULT
}
