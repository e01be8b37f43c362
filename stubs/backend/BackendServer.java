// Stand-in for the game's backend, the server the SDK reaches through utils.BaseUrls.baseUrl: a plain
// HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps a backend's state (users and
// their syrira ids, points, notifications; every request, event and analytics payload received) and
// computes each answer from the request and that state. Its content (the sdk/start theme, strings,
// pricing, excluded events) comes from the data files beside this file; images are served from images/.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One request as received, with the code it was answered with. */
    public static class Request {
        public String method, path, query, body, appToken;
        public Headers headers;
        public int code;

        public JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    /** A player of one app, known by the app token and the user name (or the device id when anonymous). */
    public static class User {
        public String syriraId, recordId, appToken, name, deviceId, locale;
        public int points, starts;
        public boolean control;
        public final List<String> notifications = new ArrayList<>();
    }

    private interface Route {
        Object answer(Request request, Matcher path) throws Exception;
    }

    /** The sdk/start content (start.json); a test may change it before the SDK starts. */
    public final JSONObject start;
    private final File dataDir;
    private final HttpServer server;
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Object> analytics = new ArrayList<>();
    private final Map<String, Integer> nextCodes = new HashMap<>();

    /** Serves the data files of stubs/backend (relative to the project folder, where Maven runs). */
    public BackendServer() throws IOException {
        this(new File("stubs/backend"));
    }

    /** Serves on 127.0.0.1 at an ephemeral port, with the data files of dataDir. */
    public BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        start = data("start.json");
        routes.put(Pattern.compile("POST sdk/start"), this::startSession);
        routes.put(Pattern.compile("POST sdk/events"), this::events);
        routes.put(Pattern.compile("POST sdk/analytics"), this::analytics);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, error(500, String.valueOf(e)));
            }
            exchange.close();
        });
        server.start();
    }

    /** "http://127.0.0.1:<port>/": BaseUrls.baseUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Where the images are served: BaseUrls.imagesUrl. */
    public String getImagesUrl() {
        return getUrl() + "images/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The next request to endpoint (e.g. "sdk/start") is answered with code and an error body instead. */
    public synchronized void replyNext(String endpoint, int code) {
        nextCodes.put(endpoint, code);
    }

    /** The requests received at endpoint, in order. */
    public synchronized List<Request> requests(String endpoint) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) if (request.path.equals(endpoint)) list.add(request);
        return list;
    }

    /** The events received in sdk/events (type, payload, header) of the given type, or all for null. */
    public synchronized List<JSONObject> events(String type) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject event : events) if (type == null || type.equals(event.optString("type"))) list.add(event);
        return list;
    }

    /** The payloads received in sdk/analytics, in order. */
    public synchronized List<Object> analytics() {
        return new ArrayList<>(analytics);
    }

    /** The user with this syrira id, or null. */
    public synchronized User user(String syriraId) {
        for (User user : users.values()) if (user.syriraId.equals(syriraId)) return user;
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath().substring(1);
        request.query = exchange.getRequestURI().getQuery();
        request.headers = exchange.getRequestHeaders();
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(request);
        if (request.method.equals("GET") && request.path.startsWith("images/")) {
            File file = new File(dataDir, request.path);
            request.code = file.isFile() && !request.path.contains("..") ? 200 : 404;
            reply(exchange, request.code, request.code == 200 ? Files.readAllBytes(file.toPath()) : null, "image/png");
            return;
        }
        // The SDK sends "Basic " + Base64 of the app token (ApiRequest).
        String auth = request.headers.getFirst("Authorization");
        try {
            request.appToken = new String(Base64.getDecoder().decode(auth.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            request.code = 401;
            reply(exchange, 401, error(401, "Authorization required"));
            return;
        }
        Integer code = nextCodes.remove(request.path);
        if (code != null) {
            request.code = code;
            reply(exchange, code, error(code, "Reply code " + code + " asked for"));
            return;
        }
        for (Map.Entry<Pattern, Route> route : routes.entrySet()) {
            Matcher matcher = route.getKey().matcher(request.method + " " + request.path);
            if (matcher.matches()) {
                request.code = 200;
                Object answer = route.getValue().answer(request, matcher);   // a route may set another code
                reply(exchange, request.code, answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        request.code = 404;
        reply(exchange, 404, error(404, "No route " + request.method + " " + request.path));
    }

    /** WP_START_SESSION_COMMAND: finds or makes the user and answers the session's content. */
    private Object startSession(Request request, Matcher path) throws Exception {
        JSONObject message = request.json();
        JSONObject header = message.getJSONObject("header");
        JSONObject payload = message.getJSONObject("payload");
        User user = user(request.appToken, header.optString("username"), header.optString("deviceId"));
        user.starts++;
        user.locale = payload.optString("locale");

        JSONObject reply = new JSONObject(start.toString());
        reply.put("_id", user.recordId);
        reply.put("syriraId", user.syriraId);
        reply.put("control", user.control);
        reply.put("notifications", new JSONObject().put("enabled", true).put("total", user.notifications.size()));
        JSONObject loyalty = reply.getJSONObject("loyalty");
        // The string table goes out only when the client's copy is older than the current one.
        if (payload.optLong("lastStringTable") >= loyalty.optLong("lastStringTable")) {
            loyalty.remove("strings");
            loyalty.remove("lastStringTable");
        }
        return reply;
    }

    /** Records each event and acknowledges its clientId; queries get their answers in messages. */
    private Object events(Request request, Matcher path) throws Exception {
        JSONArray received = new JSONArray(request.body);
        JSONArray acknowledged = new JSONArray();
        JSONArray messages = new JSONArray();
        for (int i = 0; i < received.length(); i++) {
            JSONObject event = received.getJSONObject(i);
            events.add(event);
            String clientId = event.getJSONObject("header").getString("clientId");
            acknowledged.put(new JSONObject().put("success", new JSONObject().put("clientId", clientId)));
            JSONObject answer = answer(user(event.getJSONObject("header").optString("syriraId")), event);
            if (answer != null) messages.put(answer);
        }
        JSONObject reply = new JSONObject().put("events", acknowledged);
        if (messages.length() > 0) reply.put("messages", messages);
        return reply;
    }

    /** The answer to a query event (a message whose header.clientId is the event's), or null. None yet. */
    private JSONObject answer(User user, JSONObject event) {
        return null;
    }

    private Object analytics(Request request, Matcher path) throws Exception {
        analytics.add(new JSONArray(request.body));
        return new JSONObject().put("received", true);
    }

    private User user(String appToken, String name, String deviceId) {
        boolean anonymous = name.isEmpty() || name.equals("wp_anonymous");
        String key = appToken + "/" + (anonymous ? "device:" + deviceId : "user:" + name);
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.appToken = appToken;
            user.name = name;
            user.deviceId = deviceId;
            user.syriraId = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
            user.recordId = String.format("%024x", users.size() + 1);
            users.put(key, user);
        }
        return user;
    }

    private JSONObject data(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    private static byte[] error(int code, String message) {
        return ("{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        reply(exchange, code, body, "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // Interstitial ads: ad/get answers an ad of the requested adType and tag from ads(), or a 404 when
    // none fits; ad/track records each action on an ad (IMPRESSION, BTN_CLICKED, BTN_CLOSE, FAILED).
    {
        routes.put(Pattern.compile("POST ad/get"), this::getAd);
        routes.put(Pattern.compile("POST ad/track"), this::trackAd);
    }

    private List<JSONObject> ads;
    private final List<JSONObject> adTracks = new ArrayList<>();

    /** The ads served (ad.json's payload first, each with its adType and tag); a test may add others. */
    public synchronized List<JSONObject> ads() throws IOException {
        if (ads == null) {
            ads = new ArrayList<>();
            ads.add(data("ad.json").optJSONObject("payload"));
        }
        return ads;
    }

    /** The ad/track payloads received (action, contentInstanceId, elementTag), in order. */
    public synchronized List<JSONObject> adTracks() {
        return new ArrayList<>(adTracks);
    }

    private Object getAd(Request request, Matcher path) throws Exception {
        JSONObject query = request.json().getJSONObject("payload");
        for (JSONObject ad : ads()) {
            if (ad.optString("adType").equals(query.optString("adType")) && ad.optString("tag").equals(query.optString("tag"))) {
                return new JSONObject().put("payload", ad);
            }
        }
        request.code = 404;
        return new String(error(404, "No ad of type " + query.optString("adType") + " for tag " + query.optString("tag")), StandardCharsets.UTF_8);
    }

    private Object trackAd(Request request, Matcher path) throws Exception {
        adTracks.add(request.json().getJSONObject("payload"));
        return new JSONObject().put("received", true);
    }
}
