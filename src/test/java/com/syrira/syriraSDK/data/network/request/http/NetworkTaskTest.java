package com.syrira.syriraSDK.data.network.request.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syrira.syriraSDK.network.request.NetworkResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {
    private HttpServer server;
    private String baseUrl;
    /** method, path?query, X-Syrira-ID header, Content-Type, body of the last request */
    private final AtomicReference<String[]> received = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) { in.transferTo(body); }
            received.set(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                    exchange.getRequestHeaders().getFirst("X-Syrira-ID"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body.toString("UTF-8")});
            String path = exchange.getRequestURI().getPath();
            int code = path.endsWith("missing") ? 404 : path.endsWith("down") ? 503 : 200;
            byte[] reply = (code == 200 ? "{\"ok\":true}" : "{\"message\":\"no\",\"code\":\"" + code + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, reply.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getCarriesQueryAndHeadersAndPostItsJsonBody() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("assetLevel", "2");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Syrira-ID", "user 1");
        Object[] get = run(new NetworkTask(baseUrl, "sdk/loyalty", HttpMethod.GET, RequestType.DEFAULT, params, headers, null));
        assertEquals("success", get[0]);
        assertEquals(200, ((NetworkResponse) get[1]).code);
        assertEquals(true, new JSONObject(((NetworkResponse) get[1]).response).getBoolean("ok"));
        assertEquals("GET", received.get()[0]);
        assertEquals("/sdk/loyalty?assetLevel=2", received.get()[1]);
        assertEquals("user 1", received.get()[2]);

        Object[] post = run(new NetworkTask(baseUrl, "sdk/events", HttpMethod.POST, RequestType.DEFAULT, null,
                new HashMap<>(), new JSONObject().put("type", "OPEN")));
        assertEquals("success", post[0]);
        assertEquals("POST", received.get()[0]);
        assertEquals("/sdk/events", received.get()[1]);
        assertEquals("application/json; charset=utf-8", received.get()[3]);
        assertEquals("OPEN", new JSONObject(received.get()[4]).getString("type"));
    }

    @Test
    public void errorStatusesAndUnreachableServersReachOnError() throws Exception {
        for (String endpoint : new String[]{"sdk/missing", "sdk/down"}) {
            Object[] result = run(new NetworkTask(baseUrl, endpoint, HttpMethod.POST, RequestType.DEFAULT, null, null, "{}"));
            NetworkResponse response = (NetworkResponse) result[1];
            assertEquals("error", result[0]);
            assertEquals(endpoint.endsWith("missing") ? 404 : 503, response.code);
            assertEquals(String.valueOf(response.code), new JSONObject(response.getError()).getString("code"));
        }
        server.stop(0);
        Object[] result = run(new NetworkTask(baseUrl, "sdk/start", HttpMethod.GET, RequestType.DEFAULT, null, null, null));
        assertEquals("error", result[0]);
        assertEquals(0, ((NetworkResponse) result[1]).code);
    }

    /** Executes the task and waits for its callback, which must come on the main thread. */
    private static Object[] run(NetworkTask task) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        task.callback = new ResponseCallback() {
            @Override
            public void onSuccess(NetworkResponse response) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result.set(new Object[]{"success", response});
            }

            @Override
            public void onError(NetworkResponse response) {
                result.set(new Object[]{"error", response});
            }
        };
        task.execute();
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(result.get());
        return result.get();
    }
}
