/*
 * Runs one HTTP exchange on a shared thread pool and hands a NetworkResponse to the
 * ResponseCallback on the main thread. A request is built by the constructor, given its callback,
 * then started with execute. run opens the connection, writes headers and any POST body, reads the
 * status and body, and disconnects in every case. Success means a 2xx status with no error text.
 * Every other outcome goes to onError, including a caught IOException or RuntimeException.
 */
package com.syrira.syriraSDK.data.network.request.http;

import android.os.Handler;
import android.os.Looper;

import com.syrira.syriraSDK.network.request.NetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request: baseUrl + endpoint, with the params as query string, the headers, and for a
 * POST the body as JSON text. execute() returns at once; the request runs on a network thread and
 * the callback is called on the main thread with the status code and the body.
 */
public final class NetworkTask implements Runnable {

    /**
     * Cached pool: an idle thread is reused and otherwise a new one is made, so requests do not
     * queue behind one another.
     */
    private static final ExecutorService NETWORK_THREADS = Executors.newCachedThreadPool();

    private final String baseUrl;
    private final String endpoint;
    private final HttpMethod method;
    private final RequestType type;
    private final HashMap<String, String> params;
    private final HashMap<String, String> headers;
    private final Object body;
    /**
     * Carried over from RequestParams; no option is read yet.
     */
    public Object options;
    /**
     * Read on the main thread only when the response is delivered, so it must be set before then;
     * if it is left null, the result is dropped.
     */
    public ResponseCallback callback;

    public NetworkTask(String baseUrl, String endpoint, HttpMethod method, RequestType type,
                       HashMap<String, String> params, HashMap<String, String> headers, Object body) {
        this.baseUrl = baseUrl;
        this.endpoint = endpoint;
        this.method = method;
        this.type = type;
        this.params = params;
        this.headers = headers;
        this.body = body;
    }

    /**
     * Does not block: run happens on a pool thread, and the result arrives later through callback.
     */
    public void execute() {
        NETWORK_THREADS.execute(this);
    }

    @Override
    public void run() {
        NetworkResponse response = new NetworkResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            connection.setRequestMethod(method.name());
            // Connecting gives up after 15 s and reading after 30 s; a timeout surfaces as an
            // IOException and so reaches onError.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Headers with a null value are skipped rather than sent.
                    if (header.getValue() != null) connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == HttpMethod.POST) {
                // A null body is sent as an empty POST.
                byte[] bytes = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // Declares the exact byte count up front, so the body streams without buffering;
                // for a null body the count is 0.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            response.code = connection.getResponseCode();
            // Statuses below 400 come on the input stream, and 400 or above on the error stream,
            // which may be null and then gives a null body.
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.response = read(in);
            // The server's error body is the error text callers parse (message, code, title...).
            if (response.code < 200 || response.code > 299) response.error = response.response;
        } catch (IOException | RuntimeException e) {
            // No answer: the code keeps what was read, 0 when no status came back.
            response.error = String.valueOf(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Example: 201 with body "{}" is a success; 404 copies its body into error and fails; a
        // 200 whose read threw has error set and fails.
        final boolean success = response.code >= 200 && response.code <= 299 && response.error == null;
        // Posting to the main looper is what puts the callback on the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> deliver(success, response));
    }

    private void deliver(boolean success, NetworkResponse response) {
        if (callback == null) return;
        if (success) callback.onSuccess(response);
        else callback.onError(response);
    }

    private String buildUrl() throws UnsupportedEncodingException {
        // A null baseUrl counts as empty, which leaves the endpoint as the whole URL.
        StringBuilder url = new StringBuilder(baseUrl == null ? "" : baseUrl).append(endpoint);
        if (params != null && !params.isEmpty()) {
            // Appends to an existing query: endpoint "/list?page=2" with params {q: "a b"} gives
            // "/list?page=2&q=a+b", since URLEncoder turns spaces into "+". Parameter order
            // follows HashMap iteration.
            char separator = endpoint.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                separator = '&';
            }
        }
        return url.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            // Bytes are gathered first and decoded once, so a multi-byte UTF-8 character split
            // across reads stays intact.
            return bytes.toString("UTF-8");
        }
    }
}
