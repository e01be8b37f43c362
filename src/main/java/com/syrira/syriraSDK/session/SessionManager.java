/*
 * Starts a backend session for the SDK and applies the start response to shared SDK state. The
 * constructor restores a persisted lock window from preferences and sets the global lockSDK flag.
 * startSession refuses to run while that flag is set. Otherwise it builds a header and start
 * payload, sends them through the request API, and on success copies loyalty theme, locales,
 * strings, sounds, notifications, pricing and event filters into the LoyaltyManager singleton,
 * preferences and the Syrira instance. Failures clear the loyalty flags, may extend the lock
 * window, and report a start error to the listener.
 */
package com.syrira.syriraSDK.session;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.storage.events.EventStore;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.LoyaltyListener;
import com.syrira.syriraSDK.api.NotificationListener;
import com.syrira.syriraSDK.api.StartListener;
import com.syrira.syriraSDK.events.EventDispatcher;
import com.syrira.syriraSDK.pricing.state.PricingResponseCallback;
import com.syrira.syriraSDK.pricing.state.PricingState;
import com.syrira.syriraSDK.message.MessageBuilder;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.net.download.FileDownloader;
import com.syrira.syriraSDK.net.download.UrlListSource;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.ColorCodeDecoder;
import com.syrira.syriraSDK.utils.log.Logger2;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager {

    /**
     * All three listeners are optional; every call site checks for null before notifying them.
     */
    public LoyaltyListener loyaltyListener;
    public NotificationListener notificationListener;
    public StartListener startListener;
    /**
     * Extra parameters handed to MessageBuilder when the start-session payload is built.
     */
    public HashMap<String, String> requestParams;
    /**
     * While true, every start response, success or error, begins by removing the stored syrira_id
     * and clearing queued events; nothing in this class sets it back to false.
     */
    public boolean needsReset;
    final UserInfo config;
    final PricingState pricingRequester;
    final EventDispatcher eventDispatcher;
    final PrefsStore preferences;
    final LoyaltyManager loyaltyState;
    final PrefsStore pricingPrefs;
    /**
     * Loaded once in the constructor and not refreshed when the handlers write TimeOfDeath; the
     * 556 branch tests this cached value to choose between a first lock and a repeat.
     */
    long timeOfDeath;
    private final ColorCodeDecoder colorDecoder;
    private final RequestApi apiClient;
    private final AppInfo appInfo;
    private final EventStore eventStore;
    private final MessageBuilder payloadBuilder;
    /**
     * Loaded once in the constructor and used only in the locked-out log message.
     */
    private long resurrectionAt;

    /**
     * Creating a SessionManager can change lockSDK on the Syrira singleton, so construction
     * affects the whole SDK, not just this instance.
     */
    public SessionManager(EventStore eventStore, PrefsStore preferences, PrefsStore pricingPrefs,
                          EventDispatcher eventDispatcher
                        , UserInfo config, AppInfo appInfo, RequestApi apiClient
    ) {
        this.config = config;
        this.appInfo = appInfo;
        colorDecoder = new ColorCodeDecoder();
        this.apiClient = apiClient;
        loyaltyState = LoyaltyManager.getInstance();
        this.eventDispatcher = eventDispatcher;
        payloadBuilder = new MessageBuilder();
        this.preferences = preferences;
        this.pricingPrefs = pricingPrefs;
        this.eventStore = eventStore;
        needsReset = false;
        pricingRequester = new PricingState(apiClient);
        timeOfDeath = preferences.getLong("TimeOfDeath");
        resurrectionAt = preferences.getLong("ResurrectionAt");
        // a stored time of death keeps the SDK locked until the stored resurrection time
        if (timeOfDeath != 0L) {
            // A negative stored value matches neither branch, so lockSDK keeps whatever value it
            // already had.
            if (timeOfDeath > 0) {
                long now = System.currentTimeMillis();
                // Example: with resurrectionAt one second ahead of now the SDK stays locked, and
                // once now passes it the lock is lifted; with no stored resurrection time the lock
                // is lifted at once.
                if (resurrectionAt != 0L) Syrira.getInstance().lockSDK = now <= resurrectionAt;
                else Syrira.getInstance().lockSDK = false;
            }
        } else Syrira.getInstance().lockSDK = false;
    }

    public final void startSession() {
        // The flag is set by the constructor and by the error handler; while it is true no request
        // is sent and no listener is called.
        if (Syrira.getInstance().lockSDK) {
            Logger2.info("There is only death until : " + resurrectionAt);
            return;
        }
        // The stored lastStringTable is sent only when the locale matches the one used at the
        // previous start; on the first start, or after a locale change, 0 is sent instead.
        long lastStringTable = 0L;
        if (loyaltyState.localeKey != null)
            if (config.locale.toString().equals(loyaltyState.localeKey)) {
                lastStringTable = preferences.getLong("lastStringTable", 0L);
            }
        // Recorded after the comparison so that the next start compares against this locale.
        loyaltyState.localeKey = config.locale.toString();

        JSONObject startSessionPayload = MessageBuilder.buildStartSessionMessage(config,
                lastStringTable
                , requestParams
        );

        // A new random UUID is generated for every start request; the other header fields come
        // from config, preferences and appInfo.
        JSONObject headerObject = MessageBuilder.buildMessageHeader(config.username,
                preferences.getString("syrira_id"), appInfo.appToken, appInfo.packageName, appInfo.sdkVersion,
                config.timezone, appInfo.appVersion, UUID.randomUUID().toString(), preferences.getString("device_id"),
                config.sessionId);

        // Both callbacks below read and write fields of this manager, the shared LoyaltyManager
        // and the Syrira singleton.
        apiClient.startSdk(MessageBuilder.appendHeaderToMessage(headerObject, startSessionPayload),
                new ApiCallback<Object>() {
                    @Override
                    public void onError(NetworkResponse response) {

                        // The reset runs on both success and failure. The stored syrira_id and
                        // queued events are dropped before anything else is handled.
                        if (needsReset) {
                            preferences.remove("syrira_id");
                            if (eventStore != null) eventStore.clearEvents();
                        }
                        // Loyalty and analytics are switched off for every error code, before any
                        // lock handling.
                        loyaltyState.loyaltyEnabled = false;
                        loyaltyState.analyticsEnabled = false;
                        int code = response.code;
                        // 557 locks the SDK for 10000 days; 556 locks it for a while and doubles the wait on each repeat
                        if (code == 556
                                || code == 557) {
                            long now = System.currentTimeMillis();
                            if (code == 557) {
                                preferences.putLong("TimeOfDeath", now);
                                preferences.putLong("ResurrectionAt", now + TimeUnit.DAYS.toMillis(10000));
                            } else if (timeOfDeath == 0L) {
                                // First lock: 60 minutes plus a random 0 to 19 minutes, since
                                // nextInt(20) excludes 20; for example, a draw of 7 gives now + 67
                                // minutes.
                                long lockedUntil = now + TimeUnit.MINUTES.toMillis(60)
                                        + TimeUnit.MINUTES.toMillis(new Random().nextInt(20));
                                preferences.putLong("TimeOfDeath", now);
                                preferences.putLong("ResurrectionAt", lockedUntil);
                            } else {
                                // On a repeat the stored start time is kept and only the end
                                // moves.
                                long time = preferences.getLong("TimeOfDeath");
                                long resurrectionTime = preferences.getLong("ResurrectionAt");
                                // Example: death at T and resurrection at T+67 min give a span of
                                // 67 min, doubled to 134, so the new end is T+134 min; the next
                                // repeat gives T+268 min.
                                long difference = (resurrectionTime - time) * 2;
                                preferences.putLong("ResurrectionAt", time + difference);

                            }
                            // Only the in-memory flag is set here; a new SessionManager recomputes
                            // it from the stored times.
                            Syrira.getInstance().lockSDK = true;
                        }
                        // The error listener fires for every failed start, whether or not a lock
                        // was written.
                        if (startListener != null) startListener.onStartSessionError();
                    }

                    @Override
                    public void onSucceed(Object backendResponse, NetworkResponse response) {

                        if (needsReset) {
                            preferences.remove("syrira_id");
                            if (eventStore != null) eventStore.clearEvents();
                        }

                        try {
                            // The body is parsed again from the raw response text; the
                            // backendResponse argument is not used.
                            JSONObject bodyResponse = new JSONObject(response.response);
                            // When present, _id becomes config.notificationsId.
                            if (bodyResponse.has("_id")) {
                                String notificationsId = bodyResponse.getString("_id");
                                config.notificationsId = notificationsId;
                            }
                            // detailResponse is null when the loyalty key is absent, and later
                            // code checks for that before reading it.
                            JSONObject detailResponse = bodyResponse.has("loyalty") ? bodyResponse.getJSONObject("loyalty") : null;
                            if (bodyResponse.has("loyalty")) {
                                if (loyaltyState != null) {
                                    // theme is required once loyalty is present: getJSONObject
                                    // throws JSONException when it is missing, which sends the
                                    // whole handler to the catch block.
                                    JSONObject loyaltyThemeObject = detailResponse.getJSONObject("theme");
                                    loyaltyState.theme.setThemeObject(loyaltyThemeObject);

                                    // The four theme colors go to the decoder in this order, and
                                    // its result becomes selectedTab.
                                    colorDecoder.colorCodes = Arrays.asList(
                                            loyaltyState.theme.getLoyaltyTitleFontColor(),
                                            loyaltyState.theme.getCardBackgroundColor(),
                                            loyaltyState.theme.getAvatarBackgroundColor(),
                                            loyaltyState.theme.getNotificationColor());
                                    loyaltyState.selectedTab = colorDecoder.decode();

                                    if (detailResponse.has("uiSections")) {
                                        JSONArray loyaltySections = detailResponse.getJSONArray("uiSections");
                                        loyaltyState.sections.setJson(loyaltySections);
                                    }
                                    // Stored for the next startSession, which sends it back when
                                    // the locale is unchanged.
                                    if (detailResponse.has("lastStringTable")) {
                                        preferences.putLong("lastStringTable", detailResponse.getLong("lastStringTable"));
                                    }
                                    // A missing flag means off, both for loyalty and, below, for
                                    // analytics.
                                    if (detailResponse.has("enabled")) {
                                        loyaltyState.loyaltyEnabled = detailResponse.getBoolean("enabled");
                                    } else loyaltyState.loyaltyEnabled = false;
                                    if (detailResponse.has("analytics")) {
                                        loyaltyState.analyticsEnabled = detailResponse.getJSONObject("analytics")
                                                .getBoolean("enabled");
                                    } else loyaltyState.analyticsEnabled = false;
                                    // Entries are added to the existing maps, so keys from earlier
                                    // responses that are absent from this one stay in place.
                                    if (detailResponse.has("loyaltyLocaleMap")) {
                                        JSONObject localeJson = detailResponse.getJSONObject("loyaltyLocaleMap");
                                        Iterator<String> keys = localeJson.keys();
                                        String key;
                                        while (keys.hasNext()) {
                                            key = keys.next();
                                            String localized = localeJson.getString(key);
                                            loyaltyState.loyaltyLocales.put(key, localized);
                                        }
                                    }
                                    if (detailResponse.has("clientLocaleMap")) {
                                        JSONObject localeJson = detailResponse.getJSONObject("clientLocaleMap");
                                        Iterator<String> keys = localeJson.keys();
                                        String key;
                                        while (keys.hasNext()) {
                                            key = keys.next();
                                            String localized = localeJson.getString(key);
                                            loyaltyState.clientLocales.put(key, localized);
                                        }
                                    }
                                    // The strings are kept in memory and also persisted under
                                    // local_strings_map in the loyalty prefs store.
                                    if (detailResponse.has("strings")) {
                                        loyaltyState.strings = detailResponse.getJSONObject("strings");
                                        loyaltyState.prefsStore.putString("local_strings_map", loyaltyState.strings.toString());
                                    }

                                    // buttonColor is required: a missing key throws JSONException
                                    // and the start is reported as an error.
                                    loyaltyState.buttonColor = SyriraUtils
                                            .colorStringToInt(detailResponse.getString("buttonColor"));

                                    // densityDpi is the screen dpi. With radius 8 and dpi
                                    // 480, the corner radius becomes 8 * 480 / 160 = 24 px.
                                    // Integer division truncates, and a zero dpi leaves the radius
                                    // unchanged.
                                    int radius = 0;
                                    if (loyaltyThemeObject.has("cornerRadius")) {
                                        radius = loyaltyThemeObject.getInt("cornerRadius");
                                        int density = loyaltyState.densityDpi;
                                        // dp to px against the 160 dpi baseline
                                        if (density != 0) {
                                            loyaltyState.theme.setCornerRadius(radius * density / 160);
                                        }
                                    }
                                    // When the theme has no loyalty object, sounds, fonts and
                                    // backEndSound all keep their earlier values.
                                    if (loyaltyThemeObject.has("loyalty")) {

                                        if (loyaltyThemeObject.getJSONObject("loyalty").has("sounds")) {
                                            JSONObject soundsJson = loyaltyThemeObject.getJSONObject("loyalty").
                                                    getJSONObject("sounds");
                                            // Each event name maps to a URL or to the marker NONE
                                            // or DEFAULT; only real URLs are collected for
                                            // download, while every pair is kept in sounds.
                                            Iterator<String> soundNames = soundsJson.keys();
                                            List<String> urls = new ArrayList<String>();
                                            Map<String, String> sounds = new HashMap<String, String>();
                                            while (soundNames.hasNext()) {
                                                String currentEvent = soundNames.next();
                                                String url = soundsJson.getString(currentEvent);
                                                if (!url.equals("NONE") && !url.equals("DEFAULT"))
                                                    urls.add(url);
                                                sounds.put(currentEvent, url);
                                            }

                                            // The download runs on the downloader's executor, so
                                            // this handler does not wait for it.
                                            if (urls.size() > 0) {
                                                FileDownloader downloader = Syrira.getInstance().getDataLoader();
                                                SoundCallback soundCallback = new SoundCallback(SessionManager.this);
                                                UrlListSource<String> source = new UrlListSource<String>(urls);
                                                downloader.executor.execute(downloader.new Task<>(source, soundCallback));
                                            }
                                            if (!sounds.isEmpty()) {
                                                for (Map.Entry<String, String> entry : sounds.entrySet()) {
                                                    String key = entry.getKey();
                                                    String link = entry.getValue();
                                                    // Only event names already present in soundResources
                                                    // are updated. DEFAULT keeps the current entry, NONE
                                                    // stores NONE, and any other value stores the URL.
                                                    // For example, {win: DEFAULT, lose: NONE, tap: url}
                                                    // keeps win, sets lose to NONE and sets tap to url,
                                                    // provided all three keys exist.
                                                    if (loyaltyState.soundResources.containsKey(key)
                                                            && !link.equals("DEFAULT")) {
                                                        if (link.equals("NONE")) {
                                                            loyaltyState.soundResources.put(key, "NONE");
                                                        } else {
                                                            loyaltyState.soundResources.put(key, link);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (loyaltyThemeObject.getJSONObject("loyalty").has("fonts")) {
                                            JSONArray fontsJson = loyaltyThemeObject.getJSONObject("loyalty").getJSONArray("fonts");
                                            loyaltyState.loadFonts(fontsJson);
                                        }
                                        // A missing soundsEnabled turns backend sound off.
                                        if (loyaltyThemeObject.getJSONObject("loyalty").has("soundsEnabled")) {
                                            Syrira.getInstance().backEndSound = loyaltyThemeObject.getJSONObject("loyalty")
                                                    .getBoolean("soundsEnabled");
                                        } else Syrira.getInstance().backEndSound = false;
                                    }
                                }
                            } else {
                                // No loyalty object: loyalty and its analytics are off.
                                loyaltyState.loyaltyEnabled = false;
                                loyaltyState.analyticsEnabled = false;
                            }

                            // Parsing of the notifications object is left to LoyaltyManager.
                            if (bodyResponse.has("notifications")) {
                                JSONObject notificationsResponse = bodyResponse.getJSONObject("notifications");
                                loyaltyState.parseNotifications(notificationsResponse);
                            }
                            // control_group is written only when the key is present; an absent key
                            // keeps the previous value.
                            if (bodyResponse.has("control")) {
                                boolean control = bodyResponse.getBoolean("control");
                                preferences.putBoolean("control_group", control);
                            }
                            // The new id replaces both the in-memory config value and the
                            // persisted syrira_id, after any reset above has removed the old one.
                            if (bodyResponse.has("syriraId")) {
                                String clientSyriraId = bodyResponse.getString("syriraId");
                                config.syriraId = clientSyriraId;
                                preferences.putString("syrira_id", clientSyriraId);
                            }
                            // eventDispatcher may be null; when it is present, its error flag is
                            // cleared after a successful start.
                            if (eventDispatcher != null) eventDispatcher.hasError = false;
                            // On the first successful start, firstRunDone is set before the
                            // first-run and open events are tracked; later starts flush queued
                            // events with dumpEvents instead.
                            if (!config.firstRunDone) {
                                config.firstRunDone = true;
                                Syrira.getInstance().trackFirstRun();
                                Syrira.getInstance().forceTrackOpen();
                            } else Syrira.getInstance().dumpEvents();

                            // A pricing object without enabled makes getBoolean throw, which ends
                            // in the catch block after the earlier state has already been applied.
                            if (bodyResponse.has("pricing")) {
                                // If pricing is disabled, all stored pricing preferences are
                                // cleared. When enabled, a pricing request is sent with the
                                // device timezone.
                                if (bodyResponse.getJSONObject("pricing").getBoolean("enabled")) {
                                    String timezone = config.timezone;
                                    Logger2.debug(pricingRequester.tag, "dynamic Pricing request()");
                                    pricingRequester.api.getDynamicPricing(timezone,
                                            new PricingResponseCallback(pricingRequester));
                                } else {
                                    pricingPrefs.clear();
                                }

                                // pricing_control_group is written only when the pricing object
                                // carries control.
                                if (bodyResponse.getJSONObject("pricing").has("control")) {
                                    boolean control = bodyResponse.getJSONObject("pricing").getBoolean("control");
                                    preferences.putBoolean("pricing_control_group", control);
                                }
                            }

                            if (notificationListener != null && bodyResponse.has("notifications")) {
                                // total is required when notifications is present and a listener
                                // is set; otherwise getInt throws.
                                int totalUnread = bodyResponse.getJSONObject("notifications").getInt("total");
                                notificationListener.onNotificationsChanged(totalUnread);
                            }

                            // Without a loyalty object or its enabled flag, loyalty is off and
                            // the listeners are told so, as for a false flag.
                            if (detailResponse != null && detailResponse.optBoolean("enabled")) {

                                // With images to fetch, the listeners fire from ImageCallback
                                // after the loader finishes. With an empty list or no images key,
                                // they fire here immediately.
                                JSONArray images = detailResponse.has("images") ? detailResponse.getJSONArray("images") : new JSONArray();
                                if (images.length() != 0) {
                                    List<String> links = new ArrayList<>();
                                    for (int i = 0; i < images.length(); i++) {
                                        String link = images.getString(i);
                                        links.add(link);
                                    }
                                    // When the load finishes, the image loader calls
                                    // ImageCallback, which fires the same two listeners as the
                                    // else branch.
                                    Syrira.getInstance().getImageLoader().
                                            loadAll(links, new ImageCallback(SessionManager.this));
                                } else {
                                    if (loyaltyListener != null) loyaltyListener.onLoyaltyStatusChanged(true);
                                    if (startListener != null) startListener.onSessionStarted();
                                }
                            } else {
                                if (loyaltyListener != null) loyaltyListener.onLoyaltyStatusChanged(false);
                                if (startListener != null) startListener.onSessionStarted();
                            }
                            // Each response that carries excludeEvents replaces the list with a
                            // new one holding the string form of every element; without the key,
                            // the previous list stays.
                            if (bodyResponse.has("excludeEvents")) {
                                JSONArray eventExcludeResponse = bodyResponse.getJSONArray("excludeEvents");
                                Syrira.getInstance().setExcludeEvents(new ArrayList<String>());
                                for (int i = 0; i < eventExcludeResponse.length(); i++) {
                                    Syrira.getInstance().getExcludeEvents().add(eventExcludeResponse.get(i).toString());
                                }
                            }

                            // The lock times are cleared only after the whole response has been
                            // applied; an exception earlier leaves them stored for the next
                            // constructor.
                            preferences.remove("TimeOfDeath");
                            preferences.remove("ResurrectionAt");

                        } catch (JSONException | ModelParseException e) {
                            // Any parse failure turns loyalty and analytics off and reports a
                            // start error, even though some state from the response may already be
                            // applied.
                            loyaltyState.loyaltyEnabled = false;
                            loyaltyState.analyticsEnabled = false;
                            if (startListener != null) startListener.onStartSessionError();
                            e.printStackTrace();
                        }
                    }
                });
    }
}
