/*
 * Records loyalty analytics as sessions and events in the shared SessionManager list, saves them
 * as a JSON array under the "analytics" key, and sends them through AnalyticsSender. Every public
 * method returns at once when isDisabled() is true, so nothing is buffered while tracking is off.
 * Otherwise it queues its work on one single-thread executor, which runs the tasks one at a time,
 * in call order, on a worker thread. Tasks from this tracker therefore never run at the same time,
 * and each task sees the changes made by those queued before it, including the clear and save that
 * AnalyticsSender queues after a successful send.
 */
package com.syrira.syriraSDK.analytics.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.syrira.syriraSDK.session.model.Event;
import com.syrira.syriraSDK.session.model.Session;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.utils.json.JsonUtils;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONArray;
import org.json.JSONException;

public final class AnalyticsTracker {

    private final PayloadSender sender;
    private final UserInfo config;
    private final AppInfo appInfo;
    private final ExecutorService executor;

    public final SessionManager sessions;

    /**
     * Not set by the constructor: it must be assigned before any persist, restore or remove task
     * runs, because those tasks read it directly.
     */
    public PrefsStore storage;

    public AnalyticsTracker(RequestApi requestApi, UserInfo config, AppInfo appInfo) {
        this.config = config;
        this.appInfo = appInfo;
        this.sessions = SessionManager.getInstance();
        // The sender holds this tracker so that a successful send can queue clearSessions and
        // removeSavedSessions on it.
        this.sender = new AnalyticsSender(this, requestApi);
        // A single thread keeps the tasks in the order they were queued; with more threads, tasks
        // could run at the same time on the same list.
        this.executor = Executors.newSingleThreadExecutor();
    }

    private JSONArray buildPayload() throws JSONException {
        JSONArray transactions = new JSONArray();
        // A null or empty list gives an empty array, which sendAnalytics treats as nothing to send
        // and saveSessions stores as "[]".
        List<Session> sessions = this.sessions.sessions != null && !this.sessions.sessions.isEmpty() ? this.sessions.sessions : Collections.<Session>emptyList();
        if (sessions.size() > 0) {
            for (Session session : sessions) {
                transactions.put(session.toJson(config, appInfo));
            }
        }
        return transactions;
    }

    private void sendAnalytics() {
        try {
            JSONArray data = buildPayload();
            // An empty payload makes no request, and a JSONException from any session drops the
            // whole send.
            if (data.length() > 0) {
                this.sender.send(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteSavedAnalytics() {
        // Sessions still in memory were not sent yet: they stay saved.
        if (sessions.lastIndex() == -1) storage.remove("analytics");
        else saveSessions();
    }

    private void loadSessions() {
        String dataString = storage.getString("analytics");
        if (dataString != null) {
            try {
                // Stored sessions are appended after those already in memory, in stored order. If
                // parsing fails midway, the sessions already added stay in the list.
                JSONArray dataArray = new JSONArray(dataString);
                for (int i = 0; i < dataArray.length(); i++) {
                    Session session = (Session) JsonUtils.fromJson(new Session(), dataArray.get(i).toString());
                    sessions.sessions.add(session);
                }
            } catch (JSONException e) {
                Logger2.info(e.getMessage());
            }
            Logger2.debug("Session List now Size" + sessions.sessions.size());
        }
    }

    private void saveSessions() {
        try {
            JSONArray data = buildPayload();
            // Overwrites the stored copy with the whole in-memory list, in the same form that
            // buildPayload sends and loadSessions reads back.
            storage.putString("analytics", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void clearSessions(int count) {
        if (isDisabled()) return;
        // Removes the oldest sessions, capped at the list size: count 2 on four sessions leaves
        // the last two, and count 5 on three sessions leaves none.
        executor.execute(() -> sessions.sessions.subList(0, Math.min(count, sessions.sessions.size())).clear());
    }

    public final void updateSession() {
        if (isDisabled()) return;
        executor.execute(sessions::updateSessionDuration);
    }

    public final void persistSessions() {
        if (isDisabled()) return;
        executor.execute(this::saveSessions);
    }

    public final void restoreSessions() {
        if (isDisabled()) return;
        executor.execute(this::loadSessions);
    }

    public final void removeSavedSessions() {
        if (isDisabled()) return;
        executor.execute(this::deleteSavedAnalytics);
    }

    public final void flushAnalytics() {
        if (isDisabled()) return;
        executor.execute(this::sendAnalytics);
    }

    private void addSessionEntry(String call) {
        // A null or empty call starts a plain session; otherwise the new session is built from the
        // call value.
        if (call == null || call.isEmpty())
            sessions.startSession();
        else
            sessions.sessions.add(new Session(call));
    }

    public final void startSession(String call) {
        if (isDisabled()) return;
        executor.execute(() -> addSessionEntry(call));
    }

    private void addIconImpression(String call, String screen) {
        if (call == null || call.isEmpty()) {
            sessions.sessions.add(new Session("LOY_ICON_IMPR", "call", screen));
        } else {
            sessions.sessions.add(new Session("LOY_ICON_IMPR", "call", screen, call));
        }
    }

    public final void trackIconImpression(String screen, String call) {
        if (isDisabled()) return;
        // The impression is queued before the flush, so the send that follows already includes it.
        executor.execute(() -> addIconImpression(call, screen));
        flushAnalytics();
    }

    private void endSession(boolean explicit) {
        Session session = sessions.currentSession();
        // Sets the duration of the current session to the milliseconds since its timestamp;
        // currentSession creates that session first if the list is empty.
        session.time = System.currentTimeMillis() - session.timestamp;
        session.clicked = explicit;
        // Only an explicit end appends a new LOY_SESSION session, which then becomes the last
        // entry and so the current session for later events.
        if (explicit) sessions.sessions.add(new Session("LOY_SESSION", "click"));
    }

    public final void trackSessionEnd(boolean explicit) {
        if (isDisabled()) return;
        executor.execute(() -> endSession(explicit));
    }

    private void trackLoyaltyInteraction() {
        String currentSource = sessions.currentSession().source;
        // The event type depends on the source of the current session, which currentSession
        // creates if the list is empty: source "click" gives LOY_ICON_CLICK, and any other source
        // gives LOY_VIEW_OPEN.
        if (currentSource.equals("click")) {
            sessions.addNamedEvent("LOY_ICON_CLICK", null);
        } else {
            sessions.addNamedEvent("LOY_VIEW_OPEN", null);
        }
    }

    public final void trackIconClick() {
        if (isDisabled()) return;
        executor.execute(this::trackLoyaltyInteraction);
    }

    private void addViewClose(String view) {
        sessions.addNamedEvent("LOY_VIEW_CLOSE", view);
    }

    public final void trackViewClose(String view) {
        if (isDisabled()) return;
        executor.execute(() -> addViewClose(view));
    }

    private void addViewClick(String view) {
        sessions.addNamedEvent("LOY_VIEW_CLICK", view);
    }

    public final void trackViewClick(String view) {
        if (isDisabled()) return;
        executor.execute(() -> addViewClick(view));
    }

    private void addViewImpression(String view) {
        sessions.addNamedEvent("LOY_VIEW_IMPR", view);
    }

    public final void trackViewImpression(String view) {
        if (isDisabled()) return;
        executor.execute(() -> addViewImpression(view));
    }

    private void addError(String view, int code, String message) {
        Event event = new Event("LOY_ERROR", view, code, message);
        try {
            // Unlike named events and transactions, an error is dropped when no session exists,
            // instead of starting one.
            if (sessions.lastIndex() != -1) {
                sessions.sessions.get(sessions.lastIndex()).addEvent(event);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
        }
    }

    public final void trackError(String view, int code, String message) {
        if (isDisabled()) return;
        executor.execute(() -> addError(view, code, message));
    }

    private void addTransaction(String event, HashMap params) {
        // Map keys feed the event fields as reward to type, quantity to quantity, price to amount
        // and reason to currency; each value must be a String or its cast fails.
        String type = (String) params.get("reward");
        int quantity = 0;
        // A missing quantity counts as 0. Quantity text that is not an integer throws
        // NumberFormatException out of the task, and no event is added.
        if (params.get("quantity") != null)
            quantity = Integer.parseInt((String) params.get("quantity"));
        String amount = (String) params.get("price");
        String currency = (String) params.get("reason");
        try {
            Event e = new Event(event, type, quantity, amount, currency);
            try {
                // With no session yet, one is started, so the transaction is always added to the
                // last session.
                if (sessions.lastIndex() == -1)
                    sessions.startSession();
                sessions.sessions.get(sessions.lastIndex()).addEvent(e);
            } catch (IndexOutOfBoundsException exc) {
                Logger2.debug("Exception : " + exc.getMessage());
            }
        } catch (IndexOutOfBoundsException e) {
            Logger2.debug("Exception : " + e.getMessage());
        }
    }

    public final void trackTransaction(String event, HashMap<String, String> data) {
        if (isDisabled()) return;
        executor.execute(() -> addTransaction(event, data));
    }

    /**
     * Tracking is enabled only once LoyaltyManager reports analyticsEnabled.
     */
    public static boolean isDisabled() {
        return !LoyaltyManager.getInstance().analyticsEnabled;
    }

}
