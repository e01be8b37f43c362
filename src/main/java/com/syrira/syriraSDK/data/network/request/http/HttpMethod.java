/*
 * Request verbs for NetworkTask; the constant's name goes to setRequestMethod, and only POST
 * writes a body.
 */
package com.syrira.syriraSDK.data.network.request.http;

public enum HttpMethod {
    GET,
    POST
}
