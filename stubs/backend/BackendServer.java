// Stand-in for the game's backend, the server the SDK reaches through utils.BaseUrls.baseUrl: a plain
// HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps a backend's state (users and
// their syrira ids, points, notifications, tags, tactic statuses, redemptions; every request, event and
// analytics payload received) and computes each answer from the request and that state. Its content (the
// sdk/start theme, strings, excluded events; the loyalty card, rewards, quest, scratch card, detail views;
// the points each action earns; the pricing tests) comes from the data files beside this file; images are
// served from images/. Inventory codes are this stand-in's own: invTypes 0 reward, 1 scratch, 2 quest;
// itemStatuses 0 pending, 1 completed, 2 failed.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
        public int points, total, starts;
        public Boolean loyaltyEnabled;
        public final List<String> notifications = new ArrayList<>();
        public final Set<String> tags = new LinkedHashSet<>(), claimed = new LinkedHashSet<>();
        public final Map<String, String> tacticStatus = new HashMap<>();
        public final Map<String, JSONObject> redemptions = new LinkedHashMap<>();
        /** Messages for the user's next sdk/events reply, as the server pushes them. */
        final List<JSONObject> pushed = new ArrayList<>();
    }

    private interface Route {
        Object answer(Request request, Matcher path) throws Exception;
    }

    /** The sdk/start content (start.json); a test may change it before the SDK starts. */
    public final JSONObject start;
    /** The pricing tests per sku (pricing.json: sku, idPT, start, end in epoch seconds, status, group); a test may change them. */
    public final JSONObject pricing;
    /** The loyalty card (loyalty.json) that sdk/v2/loyalty answers from; a test may change it. */
    public final JSONObject loyalty;
    private final JSONObject items, quest, scratch, detailView, scratchDetailView, redemptionStart, earn;
    private final File dataDir;
    private final HttpServer server;
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Object> analytics = new ArrayList<>();
    private final Map<String, Integer> nextCodes = new HashMap<>();
    private int redemptionCount;

    /** Serves the data files of stubs/backend (relative to the project folder, where Maven runs). */
    public BackendServer() throws IOException {
        this(new File("stubs/backend"));
    }

    /** Serves on 127.0.0.1 at an ephemeral port, with the data files of dataDir. */
    public BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        start = data("start.json");
        pricing = data("pricing.json");
        loyalty = data("loyalty.json");
        items = data("items.json");
        quest = data("quest.json");
        scratch = data("scratch.json");
        detailView = data("detail_view.json");
        scratchDetailView = data("scratch_detail_view.json");
        redemptionStart = data("redemption_start.json");
        earn = data("earn.json");
        routes.put(Pattern.compile("POST sdk/start"), this::startSession);
        routes.put(Pattern.compile("POST sdk/events"), this::events);
        routes.put(Pattern.compile("POST sdk/analytics"), this::analytics);
        routes.put(Pattern.compile("GET sdk/(v2/)?loyalty"), (request, path) -> loyalty(caller(request)));
        routes.put(Pattern.compile("GET sdk/v2/redemptions/([^/]+)/complete"), this::completeRedemption);
        routes.put(Pattern.compile("GET sdk/v2/([^/]+)/([^/]+)/start"), this::startRedemption);
        routes.put(Pattern.compile("POST sdk/dynamicPricing"), this::dynamicPricing);
        routes.put(Pattern.compile("POST sdk/notifications"), this::notifications);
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

    /** The server changes whether loyalty is enabled for the user; the next sdk/events reply tells the SDK. */
    public synchronized void setLoyaltyEnabled(String syriraId, boolean enabled) throws Exception {
        User user = user(syriraId);
        user.loyaltyEnabled = enabled;
        user.pushed.add(message("WP_UPDATE_LOYALTY_STATUS_COMMAND", null, new JSONObject().put("enabled", enabled)));
    }

    /** The quest (quest.json) and the scratch card (scratch.json) the queries answer from; a test may change them. */
    public synchronized JSONObject quest() {
        return quest;
    }

    public synchronized JSONObject scratch() {
        return scratch;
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
                Object answer = route.getValue().answer(request, matcher);
                request.code = answer instanceof Failure ? ((Failure) answer).code : 200;
                String body = answer instanceof Failure ? ((Failure) answer).body : answer.toString();
                reply(exchange, request.code, body.getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        request.code = 404;
        reply(exchange, 404, error(404, "No route " + request.method + " " + request.path));
    }

    /** WP_START_SESSION_COMMAND: finds or makes the user and answers the session's content (start's notifications object with the user's total). */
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
        reply.put("control", start.getJSONObject("pricing").optBoolean("control"));
        if (reply.has("notifications")) reply.getJSONObject("notifications").put("total", user.notifications.size());
        JSONObject loyalty = reply.optJSONObject("loyalty");
        if (loyalty == null) return reply;
        if (user.loyaltyEnabled != null) loyalty.put("enabled", user.loyaltyEnabled);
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
            User user = user(event.getJSONObject("header").optString("syriraId"));
            if (user == null) continue;
            JSONObject answer = answer(user, event);
            if (answer != null) messages.put(answer);
            for (JSONObject message : user.pushed) messages.put(message);
            user.pushed.clear();
        }
        JSONObject reply = new JSONObject().put("events", acknowledged);
        if (messages.length() > 0) {
            // with any message goes the user's notification total (the SDK takes a reply without it as 0)
            User user = user(received.getJSONObject(0).getJSONObject("header").optString("syriraId"));
            messages.put(message("WP_UPDATE_NOTIFICATIONS_COMMAND", null, new JSONObject().put("total", user.notifications.size())));
            reply.put("messages", messages);
        }
        return reply;
    }

    /**
     * Applies an event to the user's state; a query (or a tactic status update) gets its answer, a
     * message whose header.clientId is the event's; what the event changed is pushed after it.
     */
    private JSONObject answer(User user, JSONObject event) throws Exception {
        JSONObject payload = event.getJSONObject("payload");
        String clientId = event.getJSONObject("header").getString("clientId");
        String type = event.getString("type");
        switch (type) {
            case "INAPP_ACTION":
                earnPoints(user, payload.optString("action"), earn.getJSONObject("actions").optInt(payload.optString("action")));
                return null;
            case "WP_ADD_TAG_COMMAND":
            case "WP_REMOVE_TAG_COMMAND":
                if (type.startsWith("WP_ADD") ? user.tags.add(payload.getString("tag")) : user.tags.remove(payload.getString("tag")))
                    user.pushed.add(message("WP_NOTIFICATION_GET_TAG_COMMAND", null,
                            new JSONObject().put("type", "pricing").put("tags", new JSONArray(user.tags))));
                return null;
            case "WP_TACTIC_STATUS_UPDATE_COMMAND":
                user.tacticStatus.put(payload.getString("offerId"), payload.getString("status"));
                return message(type, clientId, payload);
            case "WP_REWARD_FOR_EVENT_QUERY":
                return message("WP_REWARD_FOR_EVENT_COMMAND", clientId, new JSONObject().put("action", payload.optString("action"))
                        .put("points", earn.getJSONObject("actions").optInt(payload.optString("action"))));
            case "WP_ITEMS_FOR_TAG_QUERY": {
                JSONArray tags = new JSONArray();
                JSONArray asked = payload.optJSONArray("tags");
                for (int i = 0; asked != null && i < asked.length(); i++) if (user.tags.contains(asked.getString(i))) tags.put(asked.getString(i));
                return message("WP_ITEMS_FOR_TAG_COMMAND", clientId, new JSONObject().put("type", payload.optString("type")).put("tags", tags));
            }
            case "WP_GET_INVENTORY_QUERY": {
                JSONArray inventory = new JSONArray();
                List<String> kinds = List.of("REWARD", "SCRATCH", "QUEST"), statuses = List.of("pending", "completed", "failed");
                for (JSONObject redemption : user.redemptions.values()) {
                    int invType = kinds.indexOf(reward(redemption.getString("rewardId")).getString("kind"));
                    int status = statuses.indexOf(redemption.getString("status"));
                    if (contains(payload.optJSONArray("invTypes"), invType) && contains(payload.optJSONArray("itemStatuses"), status))
                        inventory.put(new JSONObject(redemption.toString()).put("invType", invType).put("itemStatus", status));
                }
                return message("WP_GET_INVENTORY_COMMAND", clientId, new JSONObject().put("items", inventory));
            }
            case "WP_DETAIL_VIEW_QUERY":
                return message("WP_DETAIL_VIEW_COMMAND", clientId, detailView(user, payload.optString("documentId"), payload.optString("documentType")));
            case "WP_LOY_ITEMS_QUERY": {
                JSONArray answer = new JSONArray();
                JSONObject query = payload.getJSONArray("items").getJSONObject(0);
                JSONArray ids = query.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject item = query.optString("type").equals("OFFER") ? find(loyalty(user).getJSONArray("tactics"), ids.getString(i)) : rewardGroup(user, ids.getString(i));
                    if (item == null) continue;
                    JSONObject assets = item.optJSONObject("assets");
                    // an offer's info view is its detail view
                    if (assets != null && !assets.has("detailView") && assets.has("infoView")) assets.put("detailView", assets.get("infoView"));
                    answer.put(item);
                }
                return message("WP_LOY_ITEMS_COMMAND", clientId, new JSONObject().put("items", answer));
            }
            case "WP_LOY_QUESTGROUPS_QUERY": {
                JSONObject offer = find(loyalty.getJSONArray("tactics"), payload.optString("offerId"));
                JSONObject answer = new JSONObject();
                if (offer != null && offer.getString("type").equals("QUEST")) {
                    answer = new JSONObject(quest.toString());
                    JSONArray groups = answer.getJSONArray("currentQuestGroup");
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.getJSONObject(i);
                        if (user.claimed.contains(group.getJSONObject("reward").getString("id"))) group.put("status", "claimed");
                    }
                }
                return message("WP_LOY_QUESTGROUPS_COMMAND", clientId, answer);
            }
            case "WP_REWARD_FOR_LOTTERY_QUERY": {
                // a card not yet played wins when its grid holds three alike of the winning icon
                JSONObject answer = new JSONObject(scratch.toString());
                boolean win = false;
                JSONArray icons = answer.getJSONArray("gridIcons");
                for (int i = 0; i < icons.length(); i++) win |= icons.getJSONObject(i).optBoolean("win") && icons.getJSONObject(i).optInt("count") >= 3;
                if (!win || "completed".equals(user.tacticStatus.get(payload.optString("offerId")))
                        || user.claimed.contains(answer.getJSONObject("reward").getString("rewardId"))) {
                    answer.put("status", "lose").remove("reward");
                }
                return message("WP_REWARD_FOR_LOTTERY_COMMAND", clientId, answer);
            }
            default:
                return null;
        }
    }

    /** The user earns points for an action: the balance increase, and each reward the new balance unlocks, are pushed. */
    private void earnPoints(User user, String action, int points) throws Exception {
        if (points <= 0) return;
        JSONArray unlocked = new JSONArray();
        JSONArray groups = items.getJSONArray("items");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray rewards = groups.getJSONObject(i).getJSONArray("rewards");
            for (int j = 0; j < rewards.length(); j++) {
                JSONObject reward = rewards.getJSONObject(j);
                int price = reward.getJSONObject("price").getInt("points");
                if (user.points < price && user.points + points >= price && !status(user, reward).equals("claimed")) {
                    user.notifications.add(reward.getString("id"));
                    JSONObject info = reward.getJSONObject("assets").getJSONObject("infoView");
                    unlocked.put(new JSONObject().put("amount", 1).put("redeemable", redeemable(reward))
                            .put("assets", new JSONObject().put("title", info.get("title")).put("subtitle", info.get("description")).put("icon", info.get("icon"))));
                }
            }
        }
        user.points += points;
        user.total += points;
        JSONObject title = new JSONObject().put("type", "text").put("text", new JSONObject().put("en_US", "+" + points + " points"));
        user.pushed.add(message("WP_NOTIFICATION_BALANCE_INCREASED_COMMAND", null, new JSONObject().put("event", action)
                .put("rewards", new JSONArray().put(new JSONObject().put("amount", points)
                        .put("redeemable", new JSONObject().put("sku", "points").put("amount", 1))
                        .put("assets", new JSONObject().put("title", title))))));
        if (unlocked.length() > 0) {
            user.pushed.add(message("WP_NOTIFICATION_REWARD_UNLOCKED_COMMAND", null, new JSONObject().put("event", action).put("rewards", unlocked)));
        }
    }

    /** The loyalty card (loyalty.json) as the user has it: points, offer statuses and notifications. */
    private JSONObject loyalty(User user) throws Exception {
        JSONObject card = new JSONObject(loyalty.toString());
        card.getJSONObject("balances").put("points", new JSONObject().put("current", user.points).put("total", user.total));
        JSONArray tactics = card.getJSONArray("tactics");
        for (int i = 0; i < tactics.length(); i++) {
            JSONObject tactic = tactics.getJSONObject(i);
            String id = tactic.getString("id");
            if (user.tacticStatus.containsKey(id)) tactic.put("status", user.tacticStatus.get(id));
            tactic.put("notifications", user.notifications.contains(id) ? 1 : 0);
            JSONArray groups = tactic.optJSONArray("rewardGroups");
            for (int j = 0; groups != null && j < groups.length(); j++) {
                JSONObject group = rewardGroup(user, groups.getJSONObject(j).getString("id"));
                int count = 0;
                for (int k = 0; group != null && k < group.getJSONArray("rewards").length(); k++)
                    count += group.getJSONArray("rewards").getJSONObject(k).getInt("notifications");
                groups.getJSONObject(j).put("notifications", count);
            }
        }
        return card;
    }

    /** A reward group of items.json with each reward's status and notifications for the user, or null. */
    private JSONObject rewardGroup(User user, String id) throws Exception {
        JSONObject group = find(items.getJSONArray("items"), id);
        if (group == null) return null;
        group = new JSONObject(group.toString());
        JSONArray rewards = group.getJSONArray("rewards");
        for (int i = 0; i < rewards.length(); i++) {
            JSONObject reward = rewards.getJSONObject(i);
            reward.put("status", status(user, reward)).put("notifications", user.notifications.contains(reward.getString("id")) ? 1 : 0);
        }
        return group;
    }

    private static String status(User user, JSONObject reward) throws Exception {
        if (reward.optString("status").equals("claimed") || user.claimed.contains(reward.getString("id"))) return "claimed";
        return user.points >= reward.getJSONObject("price").getInt("points") ? "unlocked" : "locked";
    }

    /** The detail view of an offer, a reward group or a reward ({} for an unknown one). */
    private JSONObject detailView(User user, String id, String type) throws Exception {
        if (type.equals("REWARD")) {
            JSONObject reward = reward(id);
            if (reward == null) return new JSONObject();
            return new JSONObject().put("id", id).put("amount", reward.getInt("amount"))
                    .put("assets", new JSONObject().put("detailView", reward.getJSONObject("assets").getJSONObject("infoView")));
        }
        JSONObject entity = type.equals("OFFER") ? find(loyalty.getJSONArray("tactics"), id) : find(items.getJSONArray("items"), id);
        if (entity == null) return new JSONObject();
        if (entity.optString("type").equals("SCRATCH")) return new JSONObject(scratchDetailView.toString());
        JSONObject answer = new JSONObject(detailView.toString());
        JSONObject assets = entity.optJSONObject("assets");
        JSONObject own = assets == null ? null : assets.has("detailView") ? assets.getJSONObject("detailView") : assets.optJSONObject("infoView");
        if (own != null && own.has("title")) answer.getJSONObject("assets").getJSONObject("detailView").put("title", own.get("title"));
        return answer;
    }

    /**
     * A reward by id, from the reward groups (kind REWARD, priced in points), the quest groups (QUEST)
     * or the scratch card (SCRATCH): id, offerId, kind, amount, price, sku, assets; or null.
     */
    private JSONObject reward(String id) throws Exception {
        JSONArray groups = items.getJSONArray("items");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject reward = find(groups.getJSONObject(i).getJSONArray("rewards"), id);
            if (reward != null) return new JSONObject(reward.toString()).put("offerId", groups.getJSONObject(i).getString("id"))
                    .put("kind", "REWARD").put("price", reward.getJSONObject("price").getInt("points"));
        }
        JSONArray questGroups = quest.getJSONArray("currentQuestGroup");
        for (int i = 0; i < questGroups.length(); i++) {
            JSONObject reward = questGroups.getJSONObject(i).getJSONObject("reward");
            if (reward.getString("id").equals(id)) return new JSONObject(reward.toString()).put("offerId", tactic("QUEST")).put("kind", "QUEST").put("price", 0);
        }
        JSONObject reward = scratch.getJSONObject("reward");
        if (reward.getString("rewardId").equals(id)) return new JSONObject().put("id", id).put("offerId", reward.getString("offerId"))
                .put("kind", "SCRATCH").put("amount", reward.optInt("amount", 1)).put("price", reward.getInt("points")).put("sku", reward.optString("sku"));
        return null;
    }

    /** The id of the loyalty card's tactic of the type. */
    private String tactic(String type) throws Exception {
        JSONArray tactics = loyalty.getJSONArray("tactics");
        for (int i = 0; i < tactics.length(); i++) if (tactics.getJSONObject(i).optString("type").equals(type)) return tactics.getJSONObject(i).getString("id");
        return null;
    }

    private static JSONObject redeemable(JSONObject reward) throws Exception {
        return new JSONObject().put("sku", reward.optString("sku", "coins")).put("amount", reward.getInt("amount"));
    }

    /**
     * GET sdk/v2/{key}/{id}/start: a pending redemption of the reward, if the user has the points for it; a
     * reward of points is the server's to grant, so its redemption is complete at once.
     */
    private Object startRedemption(Request request, Matcher path) throws Exception {
        User user = caller(request);
        JSONObject reward = reward(path.group(2));
        if (reward == null) return failed(404, "916", "No reward " + path.group(2));
        if (user.points < reward.getInt("price")) return failed(400, "916", "Not enough points");
        if (user.claimed.contains(reward.getString("id"))) return failed(400, "916", "Reward already claimed");
        JSONObject answer = new JSONObject(redemptionStart.toString());
        JSONObject redemption = answer.getJSONObject("redemption").put("_id", "red" + (redemptionCount++ + 1000))
                .put("offerId", reward.getString("offerId")).put("rewardId", reward.getString("id"))
                .put("status", "pending").put("points", reward.getInt("price"));
        answer.put("reward", new JSONObject().put("amount", 1).put("redeemable", redeemable(reward)));
        if (redeemable(reward).getString("sku").equals("points")) {
            redemption.put("status", "complete");
            user.points += reward.getInt("amount") - reward.getInt("price");
            user.total += reward.getInt("amount");
            user.claimed.add(reward.getString("id"));
        }
        user.redemptions.put(redemption.getString("_id"), new JSONObject(redemption.toString()));
        return answer;
    }

    /** GET sdk/v2/redemptions/{id}/complete?success=: a completed redemption takes its points and claims the reward; a failed one leaves them. */
    private Object completeRedemption(Request request, Matcher path) throws Exception {
        User user = caller(request);
        JSONObject redemption = user.redemptions.get(path.group(1));
        if (redemption == null) return failed(404, "1000", "No redemption " + path.group(1));
        if (redemption.getString("status").equals("pending")) {
            if ("success=true".equals(request.query)) {
                redemption.put("status", "completed");
                user.points -= redemption.getInt("points");
                user.claimed.add(redemption.getString("rewardId"));
                user.notifications.remove(redemption.getString("rewardId"));
            } else {
                redemption.put("status", "failed");
            }
        }
        // with the balance the redemption leaves the player (RewardDetailsViewModel reads balances.POINTS.current)
        return new JSONObject(redemption.toString()).put("balances", new JSONObject().put("POINTS", new JSONObject().put("current", user.points)));
    }

    /** POST sdk/dynamicPricing: the pricing tests per sku, none for a user of the control group. */
    private Object dynamicPricing(Request request, Matcher path) throws Exception {
        caller(request);
        return start.getJSONObject("pricing").optBoolean("control") ? new JSONObject() : pricing;
    }

    /** POST sdk/notifications: the notifications named in ids are cleared; answers the user's total. */
    private Object notifications(Request request, Matcher path) throws Exception {
        JSONObject body = request.json();
        User user = null;
        for (User candidate : users.values()) if (candidate.recordId.equals(body.optString("notificationsId"))) user = candidate;
        if (user == null) user = caller(request);
        JSONArray ids = body.optJSONArray("ids");
        for (int i = 0; ids != null && i < ids.length(); i++) user.notifications.remove(ids.getString(i));
        return new JSONObject().put("notifications", new JSONObject().put("enabled", true).put("total", user.notifications.size()));
    }

    /** The user of a REST request, by its X-Syrira-ID header. */
    private User caller(Request request) {
        User user = user(request.headers.getFirst("X-Syrira-ID"));
        if (user == null) throw new IllegalArgumentException("Unknown X-Syrira-ID " + request.headers.getFirst("X-Syrira-ID"));
        return user;
    }

    /** An answer with another code than 200, for handle to send. */
    private static Failure failed(int code, String errorCode, String message) {
        return new Failure(code, "{\"code\":\"" + errorCode + "\",\"message\":" + JSONObject.quote(message) + "}");
    }

    private static final class Failure {
        final int code;
        final String body;

        Failure(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static JSONObject message(String type, String clientId, JSONObject payload) throws Exception {
        return new JSONObject().put("type", type).put("payload", payload)
                .put("header", new JSONObject().put("clientId", clientId == null ? UUID.randomUUID().toString() : clientId));
    }

    /** The element of array whose "id" is id, or null. */
    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) if (array.getJSONObject(i).optString("id").equals(id)) return array.getJSONObject(i);
        return null;
    }

    /** Whether the asked codes hold code; no codes asked means all. */
    private static boolean contains(JSONArray codes, int code) throws Exception {
        if (codes == null || codes.length() == 0) return true;
        for (int i = 0; i < codes.length(); i++) if (codes.getInt(i) == code) return true;
        return false;
    }

    private Object analytics(Request request, Matcher path) throws Exception {
        analytics.add(new JSONArray(request.body));
        return new JSONObject().put("received", true);
    }

    private User user(String appToken, String name, String deviceId) throws Exception {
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
            // a new player starts with the sample card's balance and its notifications
            JSONObject points = loyalty.getJSONObject("balances").getJSONObject("points");
            user.points = points.getInt("current");
            user.total = points.getInt("total");
            JSONArray tactics = loyalty.getJSONArray("tactics");
            for (int i = 0; i < tactics.length(); i++)
                if (tactics.getJSONObject(i).optInt("notifications") > 0) user.notifications.add(tactics.getJSONObject(i).getString("id"));
            JSONArray groups = items.getJSONArray("items");
            for (int i = 0; i < groups.length(); i++) {
                JSONArray rewards = groups.getJSONObject(i).getJSONArray("rewards");
                for (int j = 0; j < rewards.length(); j++)
                    if (rewards.getJSONObject(j).optInt("notifications") > 0) user.notifications.add(rewards.getJSONObject(j).getString("id"));
            }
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
        return failed(404, "404", "No ad of type " + query.optString("adType") + " for tag " + query.optString("tag"));
    }

    private Object trackAd(Request request, Matcher path) throws Exception {
        adTracks.add(request.json().getJSONObject("payload"));
        return new JSONObject().put("received", true);
    }
}
