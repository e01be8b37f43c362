/*
 * Syrira is the process-wide singleton that starts the SDK and is its public entry point for event
 * tracking, ads, loyalty and reward redemption. startSession checks its input, builds the user and
 * app info and two single-thread executors, then queues initialize on sPubQueue; initialize wires
 * encrypted preferences, the event database, the dispatcher, pricing and loyalty, and finally
 * starts a session with a cached or freshly fetched device id. Most public tracking calls return
 * at once and queue a task on sPubQueue, so those tasks run one at a time, in call order, and only
 * after initialize. Each task builds a JSON message and passes it to transmitMessage, which
 * filters it, adds a header, stores it in the event database and triggers a flush. Foreground and
 * background callbacks add up time spent, and redemption calls keep a pending list guarded by
 * timeout timers.
 */
package com.syrira.syriraSDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.android.gms.common.GoogleApiAvailability;
import com.safedk.android.utils.Logger;
import com.syrira.syriraSDK.network.request.ApiEndpoints;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.network.request.RequestApi;
import com.syrira.syriraSDK.net.download.FileDownloader;
import com.syrira.syriraSDK.image.loader.ImageLoader;
import com.syrira.syriraSDK.image.loader.Loader;
import com.syrira.syriraSDK.image.loader.BitmapDownloader;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.storage.events.EventDatabase;
import com.syrira.syriraSDK.storage.events.EventStore;
import com.syrira.syriraSDK.storage.prefs.SecurePreferences;
import com.syrira.syriraSDK.storage.prefs.SecurePrefs;
import com.syrira.syriraSDK.storage.receiver.AdEventReceiver;
import com.syrira.syriraSDK.analytics.session.AnalyticsTracker;
import com.syrira.syriraSDK.events.EventDispatcher;
import com.syrira.syriraSDK.events.ListenerRegistry;
import com.syrira.syriraSDK.message.MessageBuilder;
import com.syrira.syriraSDK.pricing.PricingCenter;
import com.syrira.syriraSDK.pricing.dpt.Dpt;
import com.syrira.syriraSDK.pricing.dpt.DptParser;
import com.syrira.syriraSDK.session.SessionManager;
import com.syrira.syriraSDK.interstitial.InterstitialMessageBuilder;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.api.AdType;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.IAdListener;
import com.syrira.syriraSDK.api.IAppOptions;
import com.syrira.syriraSDK.api.LoyTransactionListener;
import com.syrira.syriraSDK.api.LoyaltyListener;
import com.syrira.syriraSDK.api.NotificationBalanceListener;
import com.syrira.syriraSDK.api.NotificationCallback;
import com.syrira.syriraSDK.api.NotificationListener;
import com.syrira.syriraSDK.api.RedeemListener;
import com.syrira.syriraSDK.api.RedemptionCompleteFlowListener;
import com.syrira.syriraSDK.api.RewardUnlockListener;
import com.syrira.syriraSDK.api.StartListener;
import com.syrira.syriraSDK.api.StoreItem;
import com.syrira.syriraSDK.interstitial.ui.InterstitialActivity;
import com.syrira.syriraSDK.loyalty.model.base.Notifications;
import com.syrira.syriraSDK.loyalty.model.base.WPAsset;
import com.syrira.syriraSDK.loyalty.model.base.WPImage;
import com.syrira.syriraSDK.loyalty.model.iad.IAdAsset;
import com.syrira.syriraSDK.loyalty.model.iad.IAdChild;
import com.syrira.syriraSDK.loyalty.model.iad.IAdContent;
import com.syrira.syriraSDK.loyalty.model.iad.IAdModel;
import com.syrira.syriraSDK.loyalty.model.iad.IAdResponse;
import com.syrira.syriraSDK.loyalty.model.transaction.LoyTransaction;
import com.syrira.syriraSDK.loyalty.ui.Orientation;
import com.syrira.syriraSDK.loyalty.ui.mainmenu.MainMenuActivity;
import com.syrira.syriraSDK.utils.AdvertisingIdFetcher;
import com.syrira.syriraSDK.utils.AesCipher;
import com.syrira.syriraSDK.utils.BaseUrls;
import com.syrira.syriraSDK.utils.CountryResolver;
import com.syrira.syriraSDK.utils.NetworkState;
import com.syrira.syriraSDK.utils.NetworkStateCallback;
import com.syrira.syriraSDK.utils.ScreenInfo;
import com.syrira.syriraSDK.utils.SyriraUtils;
import com.syrira.syriraSDK.utils.json.JsonBuilder;
import com.syrira.syriraSDK.utils.log.Logger2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers can reach the one instance only through getInstance, because the constructor is private.
 * startSession must run first, since most public methods return early while sContext is still
 * null.
 */
public class Syrira {

    /**
     * Syrira singleton instance
     **/
    @SuppressLint("StaticFieldLeak")
    private static Syrira instance;

    /**
     * SDK Context field (application context)
     **/
    private Context sContext;

    /**
     * Set to an ApiEndpoints only inside initialize, so it stays null until the queued initialize
     * task has run; several methods check it for that reason.
     */
    public RequestApi networkManager;

    private UserInfo userData;
    private AppInfo applicationData;
    private ImageLoader mImageLoader;
    private FileDownloader mDataLoader;

    private SessionManager mSessionManager;

    /**
     * EventStore instance
     **/
    private EventStore mDatabaseLayer;

    /**
     * EventDispatcher instance
     **/
    private EventDispatcher mFlushLayer;

    /**
     * Taken from the LoyaltyManager singleton during initialize, which then fills in its tracker,
     * prefs store, strings and screen density.
     */
    private LoyaltyManager sLoyalty;

    /**
     * Holds the transaction most recently passed to setRewardInProgress; redemptionIsCompleted
     * reports this object whatever tag it completes.
     */
    private LoyTransaction mTransaction;

    /**
     * Set by showLoyaltyView so that a second call does not open another menu; it is public so
     * that it can be cleared from outside this class.
     */
    public boolean sLoyaltyShown = false;
    /**
     * mStoreName is non-null between a store impression and its exit; mStoreSessionId links the
     * impression, purchase intent and exit messages of one store visit.
     */
    private String mStoreName, mStoreSessionId;

    /**
     * Message builders
     **/
    private MessageBuilder xnEventBuilder;
    private InterstitialMessageBuilder interstitial;

    /**
     * When lockSDK is true, transmitMessage drops every message. backEndSound is combined with the
     * publisher setting in isSoundEnabled.
     */
    public boolean lockSDK, backEndSound;
    /**
     * isAdCanceled is raised by cancelAdRequest and consumed by downloadAdImages;
     * isUserNameChanged is computed in initialize and consumed once by setUsernameRequestStart.
     */
    private boolean publisherSound, isAdCanceled, isUserNameChanged, isRTL;

    /**
     * A null or empty list excludes no event type, and an entry of "*" excludes every event.
     */
    private ArrayList<String> excludeEvents;
    /**
     * sOnResumeTime is the elapsedRealtime of the last foreground, sTime is foreground
     * milliseconds not yet reported, and mStoreImpressionTimeStamp is the elapsedRealtime of the
     * last store impression.
     */
    private long sOnResumeTime, mStoreImpressionTimeStamp, sTime;

    /**
     * These thread groups name the threads made by the two executors' thread factories in
     * startSDK.
     */
    private final ThreadGroup API_THREAD_GROUP = new ThreadGroup("wp_api");
    private final ThreadGroup OUTGOING_THREAD_GROUP = new ThreadGroup("wp_outgoing");
    /**
     * Redemption ids that await completion; the timeout task uses it to tell whether a redemption
     * already finished.
     */
    private List<String> pendingRedemptions;
    private AdvertisingIdFetcher googleAdvertisingHelper;
    /**
     * Both executors are created in startSDK with one thread each. sPubQueue runs initialize and
     * every queued public call, which keeps them in order.
     */
    private ScheduledThreadPoolExecutor sPubQueue, pool;
    /**
     * Maps each pending redemption id to its timeout future, so that redemptionIsCompleted can
     * cancel it.
     */
    private Map<String, ScheduledFuture<?>> redemptionTimeoutTimers;

    /**
     * Public component instances
     **/
    public PricingCenter sPricingCenter;
    /**
     * A PrefsStore over the encrypted preferences file; it persists device_id, username,
     * syrira_id, sequence and the various flags read throughout this class.
     */
    public PrefsStore sSessionHandler;

    /**
     * redemptionListener gets completion results, callback is asked to grant a reward,
     * mStartListener is passed to the session manager, and mNotificationListener gets notification
     * counts.
     */
    private LoyTransactionListener redemptionListener;
    private RedeemListener callback;
    private StartListener mStartListener;
    private NotificationListener mNotificationListener;

    /**
     * Created and registered only once, by registerBroadcastReceiver, even if initialize runs
     * again.
     */
    private AdEventReceiver broadcastReceiver;

    private Syrira() {
    }

    /**
     * Synchronized lazy creation, so that concurrent first calls share a single instance.
     */
    public static synchronized Syrira getInstance() {
        if (instance == null) {
            instance = new Syrira();
        }
        return instance;
    }

    /**
     * AdvertisingIdFetcher calls this once it has an id. Caching the id under device_id lets
     * startRequest skip the fetch on later starts, and the session starts only after the id is
     * known.
     */
    private final AdvertisingIdFetcher.DeviceIdListener googleAdvCallback = new AdvertisingIdFetcher.DeviceIdListener() {
        @Override
        public void onDeviceId(String id) {
            userData.deviceId = id;
            sSessionHandler.putString("device_id", id);
            setUsernameRequestStart();
        }
    };

    /**
     * Activity listener that is used for calculating time spent event.
     * When application goes foreground or background
     */
    private final SyriraActivityMonitor.ActivityListener coreSdkMonitor = new SyriraActivityMonitor.ActivityListenerAdapter() {

        // Records the moment the app came to the foreground; onBackground measures from it.
        @Override
        public void onForeground() {
            sOnResumeTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onBackground() {
            // Foreground time is added to sTime rather than reported each time. For example,
            // visits of 8000 ms and then 9000 ms: after the first, sTime is 8000 and nothing is
            // tracked; after the second, sTime is 17000, which exceeds 15000, so trackTime(17000)
            // runs and sTime returns to 0.
            long currentTime = SystemClock.elapsedRealtime() - sOnResumeTime;
            sTime += currentTime;
            if (sTime > 15000) {
                trackTime(sTime);
                sTime = 0;
            } else {
                Logger2.debug("Tracked time: " + sTime);
                Logger2.debug("Tracked time is less than 15 seconds so isn't written to database");
            }
            // Going to the background also tries to flush stored events, whether or not time was
            // tracked.
            dumpEvents();
        }
    };

    /**
     * Defaults to true until trackFirstRun writes false under the same key, so the key text must
     * match there exactly.
     */
    private boolean firstRunChecker() {
        return sSessionHandler.getBoolean("is xanadu app first launched", true);
    }

    /**
     * Reads the manifest meta-data flag syrira_debug; any lookup failure leaves the result false,
     * which turns logging off.
     */
    private boolean getMetaDataBoolean(Context context) {
        ApplicationInfo app;
        boolean debugValue = false;

        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app whose manifest declares no meta-data has a null bundle.
            debugValue = app.metaData != null && app.metaData.getBoolean("syrira_debug");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return debugValue;
    }

    /**
     * Runs on sPubQueue, queued by startSDK. The order matters: preferences and the network layer
     * must exist before the session manager, dispatcher and pricing are wired to them, and
     * startRequest runs last, once every dependency is in place.
     */
    private void initialize(Context context, String packageName, String userName, HashMap<String, String> kvP) {
        // Activity monitor
        SyriraActivityMonitor monitor = SyriraActivityMonitor.instance;
        // The activity monitor is shared across starts; it is created and registered with the
        // context only the first time, and later starts just add the listener.
        if (monitor == null) {
            SyriraActivityMonitor.instance = new SyriraActivityMonitor();
            SyriraActivityMonitor.instance.register(context);
            monitor = SyriraActivityMonitor.instance;
        }
        // Fresh image and file loaders replace any that getImageLoader or getDataLoader created
        // lazily before initialization.
        mImageLoader = new ImageLoader(context);
        mDataLoader = new FileDownloader(context);
        // cipher for the preferences and the event database
        AesCipher cipher = new AesCipher(applicationData.packageName);


        // register default activity listener
        monitor.addListener(coreSdkMonitor);

        NetworkState networkState = NetworkState.getInstance(sContext);
        ConnectivityManager cm = (ConnectivityManager) networkState.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback exists only on API 24 and up; on older devices no
        // callback is registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                cm.registerDefaultNetworkCallback(new NetworkStateCallback(networkState));
                networkState.connected = false;
            } catch (Exception e) {
                networkState.connected = false;
            }
        }

        // Redemption state is reset on each initialize, so any timers from an earlier start are no
        // longer tracked.
        redemptionTimeoutTimers = new HashMap<>();
        pendingRedemptions = new ArrayList<>();

        // Two encrypted preference files named after the package: the first backs the session
        // store, the second (map prefs) backs pricing data that trackPurchase scans.
        SecurePrefs pref = new SecurePrefs(sContext, packageName + ".xnd_sdk_prefs",
                cipher);
        // initialize session PrefsStore
        sSessionHandler = new PrefsStore(pref);

        SecurePreferences mapPrefs = new SecurePreferences(sContext, packageName + ".xnd_sdk_map_prefs",
                cipher);
        PrefsStore pricingStore = new PrefsStore(mapPrefs);

        // initialize network
        networkManager = new ApiEndpoints(BaseUrls.baseUrl, userData, applicationData);

        CountryResolver countryResolver = new CountryResolver(context);
        // Falls back to the country code ZZ when no locale can be resolved.
        userData.countryCode = countryResolver.resolveLocale() != null ? countryResolver.resolveLocale().getCountry() : "ZZ";

        // Without a last known location, longitude and latitude both default to 0.
        Location location = new Location("");
        double lon = countryResolver.lastLocation == null ? 0 : countryResolver.lastLocation.getLongitude();
        double lat = countryResolver.lastLocation != null ? countryResolver.lastLocation.getLatitude() : 0;

        location.setLongitude(lon);
        location.setLatitude(lat);

        userData.location = location;

        mDatabaseLayer = new EventDatabase(context, cipher);

        mFlushLayer = new EventDispatcher();

        // The session manager and dispatcher point at each other: the dispatcher gets the session
        // manager, store, executor, sender and a fresh listener registry, and its fair one-permit
        // semaphore lets only one flush hold it at a time.
        mSessionManager = new SessionManager(mDatabaseLayer, sSessionHandler, pricingStore, mFlushLayer, userData, applicationData, networkManager);

        mFlushLayer.sessionManager = mSessionManager;
        mFlushLayer.eventStore = mDatabaseLayer;
        mFlushLayer.executor = sPubQueue;
        mFlushLayer.sender = networkManager;
        mFlushLayer.listenersByType = new ListenerRegistry();
        mFlushLayer.flushSemaphore = new Semaphore(1, true);
        // Starts empty; setAdsTagListener later replaces it with the allowed ad type names.
        mFlushLayer.allowedTypes = new ArrayList<>();

        sPricingCenter = new PricingCenter();
        // Pricing shares the event database as its sender and the map prefs as its storage.
        sPricingCenter.sender = mDatabaseLayer;
        sPricingCenter.storage = pricingStore;
        sPricingCenter.messageFactory = new MessageBuilder();

        xnEventBuilder = new MessageBuilder();

        AnalyticsTracker analyticsTracker = new AnalyticsTracker(networkManager, userData, applicationData);
        analyticsTracker.storage = sSessionHandler;

        sLoyalty = LoyaltyManager.getInstance();
        sLoyalty.tracker = analyticsTracker;
        // Restores the loyalty analytics sessions from sSessionHandler, so the storage must be
        // assigned just before this call.
        sLoyalty.tracker.restoreSessions();

        sLoyalty.prefsStore = sSessionHandler;

        // Localized strings come from a stored JSON string; when nothing parseable is stored, the
        // JSONObject constructor throws and the current strings are kept.
        String storedStrings = sSessionHandler.getString("local_strings_map", "");

        try {
            sLoyalty.strings = new JSONObject(storedStrings);
        } catch (JSONException e) {
            // no valid stored strings, keep the current settings
        }

        sLoyalty.densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // A start listener set before startSession is passed on here; setStartListener alone does
        // not reach a session manager that already exists.
        if (mStartListener != null) {
            mSessionManager.startListener = mStartListener;
        }

        // Extra key-value pairs go to the session request. RTL is true only for the text "true",
        // in any case, and is false when the key is absent.
        if (kvP != null) {
            mSessionManager.requestParams = kvP;
            isRTL = Boolean.parseBoolean(kvP.get("RTL"));
        }

        // Initialize google helper
        googleAdvertisingHelper = new AdvertisingIdFetcher(googleAdvCallback);

        // An empty or null user name becomes wp_anonymous.
        userName = TextUtils.isEmpty(userName) ? "wp_anonymous" : userName;

        // Compared with the name stored by the previous start; a difference makes the session
        // manager reset once, in setUsernameRequestStart.
        isUserNameChanged = !userName.equals(sSessionHandler.getString("username"));

        sSessionHandler.putString("username", userName);

        userData.username = userName;
        userData.timezone = TimeZone.getDefault().getID();
        userData.carrier = SyriraUtils.getCarrier(context);
        // Built as language-country from the default locale, e.g. en-US; showAd passes it on to
        // pick image URLs.
        userData.language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        applicationData.appVersion = SyriraUtils.getAppVersion(context);
        applicationData.sdkVersion = "4.0.2";
        // Formats to SyriraSDK-4.0.2/Android/4.0.2.
        applicationData.userAgent = String.format("SyriraSDK" + "-" + "%s/Android/%s", "4.0.2", "4.0.2");

        ScreenInfo screenInfo = new ScreenInfo();
        interstitial = new InterstitialMessageBuilder(xnEventBuilder, screenInfo);

        // The receiver gets the network manager, the interstitial builder and the package name, so
        // it must be registered after both exist.
        registerBroadcastReceiver(networkManager, interstitial, packageName);

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        api.isGooglePlayServicesAvailable(context);

        // Last step: either reuses the cached device id or fetches one, and either path starts the
        // session.
        startRequest(sContext);
    }

    /**
     * Runs once per process because of the null check. It listens for connectivity changes and the
     * ad actions BTN_CLICKED, BTN_CLOSE and INT_OPENED, and is registered as not exported, so it
     * gets only broadcasts from this app.
     */
    private void registerBroadcastReceiver(RequestApi networkManager, InterstitialMessageBuilder messageBuilder, String packageName) {

        if (broadcastReceiver == null) {
            broadcastReceiver = new AdEventReceiver(networkManager, messageBuilder, packageName);

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction("BTN_CLICKED");
            intentFilter.addAction("BTN_CLOSE");
            intentFilter.addAction("INT_OPENED");

            ContextCompat.registerReceiver(sContext, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Queues a check on sPubQueue to run 7 seconds later. If the tag is still pending by then, the
     * redemption is reported as failed; redemptionIsCompleted cancels the future on time.
     */
    private void scheduleRedemptionTimeout(final String tag) {

        ScheduledFuture<?> timer = sPubQueue.schedule(() -> {
            if (pendingRedemptions.contains(tag)) {
                redemptionIsCompleted(false, tag);
            }
        }, 7, TimeUnit.SECONDS);

        redemptionTimeoutTimers.put(tag, timer);
    }

    /**
     * Consumes the user name change flag once, so that a later startSession with the same name
     * does not reset again.
     */
    private void setUsernameRequestStart() {

        if (isUserNameChanged) {
            mSessionManager.needsReset = true;
            isUserNameChanged = false;
        }

        mSessionManager.startSession();
    }

    /**
     * A cached device_id starts the session at once; otherwise the advertising id fetch runs, and
     * googleAdvCallback starts the session when it answers.
     */
    private void startRequest(Context context) {
        if (sSessionHandler == null)
            return;
        String deviceId = sSessionHandler.getString("device_id");
        if (deviceId != null) {
            userData.deviceId = deviceId;
            setUsernameRequestStart();
        } else {
            googleAdvertisingHelper.start(context);
        }
    }

    /**
     * Synchronized and returns before initialization ends, since initialize is only queued. A null
     * context or an empty appToken throws IllegalArgumentException before any state changes.
     */
    private synchronized Syrira startSDK(Context context, @Nullable String sdkKey, String appToken, @Nullable String secKey, Locale locale, String userName, HashMap<String, String> kvp) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        } else if (appToken == null || appToken.length() == 0) {
            throw new IllegalArgumentException("valid appToken is required");
        }
        // Logging is switched on or off from the manifest flag before anything else is logged.
        Logger2.enabled = getMetaDataBoolean(context);
        String packageName = context.getPackageName();

        Logger2.info("---------------- Syrira SDK v4.0.2 -----------------");
        Logger2.info("Starting session...");
        Logger2.info("AppToken : " + appToken);
        Logger2.info("PackageName : " + packageName);
        Logger2.info("BaseURL : " + BaseUrls.baseUrl);
        Logger2.info("ImagesURL : " + BaseUrls.imagesUrl);
        Logger2.info("UserName : " + userName);
        if (kvp != null)
            Logger2.info("Kvp :" + kvp.toString());
        Logger2.info("------------------------------------------------------------------------------------");

        // Only the application context is kept, which is why the singleton can hold it in a static
        // field.
        this.sContext = context.getApplicationContext();

        this.userData = new UserInfo();
        this.applicationData = new AppInfo(packageName, appToken);

        // A null locale, or one whose string form is empty, falls back to the device default.
        if (locale == null || TextUtils.isEmpty(locale.toString())) {
            this.userData.locale = Locale.getDefault();
        } else {
            this.userData.locale = locale;
        }

        // Each start gets a new random session id, which goes into every message header.
        userData.sessionId = UUID.randomUUID().toString();

        // The time counters start now, so foreground time is counted from the start even before
        // the first onForeground.
        sOnResumeTime = SystemClock.elapsedRealtime();
        sTime = 0L;

        // Cancelled tasks are removed from the queue at once, so cancelled redemption timeouts do
        // not linger in it.
        sPubQueue = new ScheduledThreadPoolExecutor(1, runnable -> new Thread(API_THREAD_GROUP, runnable));
        sPubQueue.setRemoveOnCancelPolicy(true);

        pool = new ScheduledThreadPoolExecutor(1, runnable -> new Thread(OUTGOING_THREAD_GROUP, runnable));
        pool.setRemoveOnCancelPolicy(true);

        // Queued rather than called, so initialize runs on the SDK thread, and every public call
        // queued later runs after it.
        sPubQueue.execute(() -> instance.initialize(context, packageName, userName, kvp));

        return this;
    }

    /**
     * This method gets all images from ad response and downloads them
     *
     * @param adResponse IAdResponse from server
     */
    private void downloadAdImages(IAdResponse adResponse, final IAdListener adListener, final String lang) {

        // URLs come from the ad background, the mainImg image child and the closeBtn and actionBtn
        // button backgrounds, each only when its asset is a WPImage, in the language passed in.
        ArrayList<String> list = new ArrayList<>();
        WPAsset asset = adResponse.getContent().getAssets().getBackground();

        if (asset instanceof WPImage) {
            list.addAll(((WPImage) asset).getUrl(lang));
        }

        for (IAdChild fg : adResponse.getContent().getChildren()) {
            switch (fg.getType()) {
                case "IMAGE":
                    if (fg.getTag().equals("mainImg")) {
                        asset = fg.getAssets().getBackground();
                        if (asset instanceof WPImage) {
                            list.addAll(((WPImage) asset).getUrl(lang));
                        }
                    }
                    break;
                case "BUTTON":
                    if (fg.getTag().equals("closeBtn")) {
                        asset = fg.getAssets().getBackground();
                        if (asset instanceof WPImage) {
                            list.addAll(((WPImage) asset).getUrl(lang));
                        }
                    } else if (fg.getTag().equals("actionBtn")) {
                        asset = fg.getAssets().getBackground();
                        if (asset instanceof WPImage) {
                            list.addAll(((WPImage) asset).getUrl(lang));
                        }
                    }
                    break;
            }
        }

        // A cancel is checked only after the URLs are collected and before downloading; the flag
        // is cleared here, so one cancel stops exactly one ad.
        if (isAdCanceled) {
            Logger2.info("WPAd is canceled");
            isAdCanceled = false;
            return;
        }

        // The interstitial opens only after every image has loaded; one failed download reports
        // onFailed and sends a FAILED ad event instead.
        getInstance().getImageLoader().loadAll(list, new BitmapDownloader.Callback<Bitmap>() {
            @Override
            public void onSuccess(Loader<Bitmap> loader, List<Bitmap> items) {
                // The activity is always started in PORTRAIT, with the same ad response whose
                // images were just loaded.
                safeStartActivity(sContext, InterstitialActivity.createIntent(sContext, lang, "PORTRAIT", adResponse));
            }

            @Override
            public void onError(Loader<Bitmap> loader) {
                adListener.onFailed("Error downloading Ad Image");
                networkManager.trackAd(InterstitialMessageBuilder.buildEventMessage("FAILED", adResponse.getId(), null));
            }
        });
    }

    /**
     * Every tracked message passes through here. It is dropped when the SDK is locked or the event
     * is excluded; otherwise it is stored and a flush is triggered.
     */
    private void transmitMessage(JSONObject message, EventListener<?> listener) {
        if (lockSDK) {
            Logger2.debug("Syrira SDK is Locked for this User(no TrackEvents, no SendEvents)");
        } else if (!isExcludedEvent(message)) {
            try {
                // Events are not stored until a syrira_id exists. Anything tracked before that is
                // lost rather than deferred.
                if (sSessionHandler.getString("syrira_id") == null) {
                    Logger2.debug("SyriraID is empty. Unable to save this event into the Database : " + message);
                } else {
                    // A new header, with a fresh random clientId, is built per message; that
                    // clientId is the key under which the optional listener is registered for the
                    // reply.
                    JSONObject header = getMessageHeader();
                    message = MessageBuilder.appendHeaderToMessage(header, message);
                    mDatabaseLayer.saveEvent(message);
                    if (listener != null) {
                        registerListener(header.getString("clientId"), listener);
                    }
                    // Stored events are sent right away when dumpEvents's conditions allow;
                    // otherwise they stay in the database for a later flush.
                    dumpEvents();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forcefully track appOpenEvent from application code
     */
    public synchronized void forceTrackOpen() {
        if (sContext == null) {
            return;
        }
        // Unlike trackOpen, this always sends an open event, and it still updates last_open_date,
        // so a trackOpen later that day sends nothing.
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking OPEN *******");
            sSessionHandler.putCurrentTime("last_open_date");
            transmitMessage(MessageBuilder.buildOpenMessage(userData), null);
        });
    }

    /**
     * Tracks the open event at most once per calendar day
     */
    public synchronized void trackOpen() {
        if (sContext == null) {
            return;
        }
        sPubQueue.execute(() -> {
            // A missing date defaults to 0, the epoch, so the first call ever always counts as a
            // new day.
            Date lastOpenDate = new Date(sSessionHandler.prefs.getLong("last_open_date", 0L));
            Date currentDate = new Date(System.currentTimeMillis());

            Calendar lastOpen = Calendar.getInstance();
            lastOpen.setTime(lastOpenDate);
            Calendar current = Calendar.getInstance();
            current.setTime(currentDate);

            // Days are compared in the default time zone. For example, a last open at 23:50 and a
            // call at 00:10 the next day differ in DAY_OF_YEAR, so an open is tracked; two calls
            // on the same date are not.
            boolean sameDay = lastOpen.get(Calendar.ERA) == current.get(Calendar.ERA)
                    && lastOpen.get(Calendar.YEAR) == current.get(Calendar.YEAR)
                    && lastOpen.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR);

            if (!sameDay) {
                Logger2.debug("******* Tracking OPEN *******");
                sSessionHandler.putCurrentTime("last_open_date");
                transmitMessage(MessageBuilder.buildOpenMessage(userData), null);
            }
        });
    }

    public String getSdkVersion() {
        return "4.0.2";
    }

    /**
     * Method returns current publisher sequence
     *
     * @return sequence (long)
     */
    public long getSequence() {
        // Stores the next value and returns the current one: with 5 stored, 6 is written and 5 is
        // returned. A fresh install returns 0. The read and the write are not atomic.
        long sequence = sSessionHandler.getLong("sequence", 0);
        sSessionHandler.putLong("sequence", ++sequence);
        return --sequence;
    }

    /**
     * The list is kept as given; the caller's later changes to it take effect.
     */
    public void setExcludeEvents(ArrayList<String> list) {
        this.excludeEvents = list;
    }

    public ArrayList<String> getExcludeEvents() {
        return excludeEvents;
    }

    /**
     * Returns true when the event type is listed or "*" is present. For INAPP_ACTION and DP_EVENT,
     * the payload action is also matched against the list by SyriraUtils.checkEqualsExcluded.
     */
    public boolean isExcludedEvent(JSONObject message) {
        try {
            String eventType = message.getString("type");

            if ((eventType.equals("INAPP_ACTION")) || (eventType.equals("DP_EVENT"))) {
                JSONObject payload = message.getJSONObject("payload");

                if (SyriraUtils.checkEqualsExcluded(payload.getString("action"), excludeEvents)) {
                    return true;
                }
            }

            // For example, with excludeEvents holding INAPP_ACTION, every in-app action is
            // excluded, whatever its action name.
            if (excludeEvents != null && !excludeEvents.isEmpty()) {
                for (String event : excludeEvents) {
                    if (eventType.equals(event) || event.equals("*")) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            // A message without a type or a required payload field throws; it is then treated as
            // not excluded and is sent.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null listener is ignored. Otherwise it is stored and handed to the session manager and
     * dispatcher when they exist, then told the current total at once.
     */
    public void setNotificationListener(NotificationListener listener) {
        if (listener == null) {
            return;
        }
        this.mNotificationListener = listener;

        if (mSessionManager != null) {
            this.mSessionManager.notificationListener = listener;
        }

        if (mFlushLayer != null) {
            mFlushLayer.notificationListener = listener;
        }

        // Reports 0 while loyalty or its notifications are not yet loaded.
        if (sLoyalty == null) {
            listener.onNotificationsChanged(0);
        } else {
            Notifications notifications = sLoyalty.notifications;

            if (notifications != null) {
                listener.onNotificationsChanged(notifications.getTotal());
            } else {
                listener.onNotificationsChanged(0);
            }
        }
    }

    /**
     * Returns 0 until loyalty and its notifications are loaded.
     */
    public int getNotificationsCount() {
        int notifications = 0;

        if (sLoyalty != null && sLoyalty.notifications != null) {
            notifications = sLoyalty.notifications.getTotal();
        }

        return notifications;
    }

    public NotificationListener getNotificationListener() {
        return mNotificationListener;
    }

    /**
     * Clears only the stored field; the session manager and dispatcher keep the listener they were
     * given.
     */
    public void unregisterNotificationListener() {
        mNotificationListener = null;
    }

    /**
     * Reaches only a dispatcher that already exists; a call made before initialize has run is
     * dropped.
     */
    public void setOfferTagListener(EventListener<?> listener) {
        if (listener == null) {
            return;
        }

        if (mFlushLayer != null) {
            mFlushLayer.pricingListener = listener;
        }
    }

    /**
     * The ad types are turned into their names and replace the dispatcher's allowed types; nothing
     * is kept when the dispatcher does not exist yet.
     */
    public void setAdsTagListener(EventListener<?> listener, List<AdType> items) {
        if (listener == null) {
            return;
        }

        List<String> typeList = new ArrayList<>();

        for (AdType item : items) {
            typeList.add(item.getName());
        }

        if (mFlushLayer != null) {
            mFlushLayer.campaignListener = listener;
            mFlushLayer.allowedTypes = typeList;

        }
    }

    /**
     * Like the other setters, this has no effect before initialize has created the dispatcher.
     */
    public void setBalanceIncreasedListener(NotificationBalanceListener listener) {
        if (listener == null) {
            return;
        }
        if (mFlushLayer != null) {
            mFlushLayer.balanceListener = listener;
        }
    }

    /**
     * Has no effect before initialize has created the dispatcher.
     */
    public void setRewardUnlockedListener(RewardUnlockListener listener) {
        if (listener == null) {
            return;
        }

        if (mFlushLayer != null) {
            mFlushLayer.rewardUnlockListener = listener;
        }
    }

    /**
     * The listener learns the current loyalty state at once: false while loyalty is not loaded or
     * not enabled.
     */
    public void setLoyaltyListener(LoyaltyListener listener) {
        if (listener == null) {
            return;
        }

        if (mSessionManager != null) {
            mSessionManager.loyaltyListener = listener;
        }

        if (mFlushLayer != null) {
            mFlushLayer.loyaltyListener = listener;
        }

        listener.onLoyaltyStatusChanged(sLoyalty != null && sLoyalty.loyaltyEnabled);
    }

    /**
     * Queued on sPubQueue; a null or empty map is logged and dropped there rather than thrown.
     */
    public synchronized void trackUserProfile(final HashMap<String, String> payload) {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking USER PROFILE *******");
            if (payload == null || payload.isEmpty()) {
                Logger2.info("trackUserProfile payloadMap is empty");
                return;
            }
            JSONObject propertiesJson = JsonBuilder.createJsonFromMap(payload);
            // The map becomes a JSON object wrapped as a WP_USER_PROFILE_EVENT message.
            propertiesJson = MessageBuilder.wrapMessage(propertiesJson, "WP_USER_PROFILE_EVENT");

            transmitMessage(propertiesJson, null);
        });
    }

    /**
     * Runs on the caller's thread, not on the queue, and does nothing unless loyalty is enabled
     * for this device.
     */
    public void trackLoyIconDisplay(String appSection) {
        if (sContext == null)
            return;

        if (!LoyaltyManager.getInstance().loyaltyEnabled) {
            Logger2.info("Loyalty for this device is not Enabled");
            return;
        }

        LoyaltyManager.getInstance().tracker.trackIconImpression("EXTERNAL", appSection);
    }

    /**
     * Starts a loyalty analytics session for the section and then opens the main menu. NEW_TASK is
     * needed because the intent starts from the application context.
     */
    public void showLoyaltyView(String appSection) {
        if (sContext == null)
            return;

        if (!LoyaltyManager.getInstance().loyaltyEnabled) {
            Logger2.info("Loyalty for this device is not Enabled");
            return;
        }

        // Guards against a second launch until something clears sLoyaltyShown.
        if (!sLoyaltyShown) {
            sLoyaltyShown = true;
            LoyaltyManager.getInstance().tracker.startSession(appSection);
            Intent intent = new Intent(sContext, MainMenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            safeStartActivity(sContext, intent);
        }
    }

    public String getLanguage() {
        return LoyaltyManager.getInstance().getClientLocale();
    }

    public synchronized void trackFirstRun() {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {

            if (firstRunChecker()) {
                Logger2.debug("******* Tracking FIRST_RUN *******");
                // The install timestamp is written once and reused afterwards, so it stays fixed
                // even if the first run message is never sent.
                String installDate = sSessionHandler.getString("downloaded timestamp");

                if (installDate == null) {
                    installDate = String.valueOf(System.currentTimeMillis());
                    sSessionHandler.putString("downloaded timestamp", installDate);
                }

                String firstRunDate = String.valueOf(System.currentTimeMillis());
                Logger2.debug("Download TimeStamp: " + installDate);
                Logger2.debug("First run Timestamp: " + firstRunDate);

                JSONObject message = MessageBuilder.buildFirstRunMessage(installDate, firstRunDate);
                // The flag is written before transmitMessage, so the first run is marked as
                // tracked even if the message is then excluded or dropped for lack of a syrira_id.
                sSessionHandler.putBoolean("is xanadu app first launched", false);
                transmitMessage(message, null);
            } else {
                Logger2.debug("FIRST_RUN already tracked. No FIRST_RUN is stored.");
            }
        });
    }

    /**
     * All checks and the lookup run on sPubQueue; invalid input is logged and dropped, never
     * thrown.
     */
    public synchronized void trackPurchase(double revenue, final String currency, final String googleOrderId,
                                           final String sku, final String token, final String signature) {
        if (sContext == null) {
            return;
        }
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking PURCHASE *******");

            // A revenue of zero or any empty required field aborts. The signature is not checked
            // and may be empty.
            if (revenue == 0 || TextUtils.isEmpty(currency) || TextUtils.isEmpty(googleOrderId)
                    || TextUtils.isEmpty(sku) || TextUtils.isEmpty(token)) {

                if (revenue <= 0)
                    Logger2.debug("Revenue should be a positive int value.");

                if (TextUtils.isEmpty(currency))
                    Logger2.debug("Currency code is empty.");

                if (TextUtils.isEmpty(googleOrderId))
                    Logger2.debug("Google order id is empty.");

                if (TextUtils.isEmpty(sku))
                    Logger2.debug("ProductId(SKU id) is empty.");

                if (TextUtils.isEmpty(token))
                    Logger2.debug("PurchaseToken is empty.");

                return;
            }

            // The currency must also pass SyriraUtils.isCurrencyCode before anything is sent.
            if (!SyriraUtils.isCurrencyCode(currency)) {
                Logger2.debug("Currency code is not valid.");
                return;
            }

            // look up the active DPT for this SKU, an empty one if none matches
            Logger2.info("DPService", "fetch DPT id: " + sku);
            Dpt dpt = null;
            // Each stored pricing entry is parsed as a DPT; the first active one whose SKU matches
            // is used, so with several matches the map's iteration order decides which one.
            Iterator iterator = sPricingCenter.storage.getAll().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Dpt candidate = DptParser.parseDpt((String) entry.getKey(), entry.getValue().toString());
                if (candidate.sku.equals(sku) && candidate.status.equals("active")) {
                    Logger2.info("DPServicefetch DPT id found: " + candidate.id);
                    dpt = candidate;
                    break;
                }
            }
            // With no active match, an empty Dpt is still attached, so the purchase is reported
            // either way.
            if (dpt == null) {
                dpt = new Dpt();
            }

            JSONObject message = MessageBuilder.buildPurchaseMessage(revenue, currency, googleOrderId, sku, token, signature, dpt);
            transmitMessage(message, null);
        });
    }

    /**
     * Reuses the current store session id when one exists, so the intent links to the open store
     * visit; otherwise it makes a new one.
     */
    public synchronized void trackPurchaseIntent(StoreItem item) {

        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking PURCHASE INTENT Event *******");

            if (TextUtils.isEmpty(mStoreSessionId)) {
                mStoreSessionId = UUID.randomUUID().toString();
            }

            JSONObject message = MessageBuilder.buildPurchaseIntentMessage(item, mStoreSessionId);
            transmitMessage(message, null);
        });
    }

    public synchronized void trackStoreImpression(final String storeName, final List<StoreItem> items) {

        if (sContext == null) {
            return;
        }

        // Opening another store while one is open first emits an exit for the old one. That exit
        // task is queued first, so it reads the old session id and timestamp before this
        // impression replaces them.
        if (!TextUtils.isEmpty(mStoreName)) {
            trackStoreExit(mStoreName);
        }

        // The store name changes at once on the caller's thread, but the session id and timestamp
        // change only when the queued task runs.
        mStoreName = storeName;
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking STORE_IMPRESSION Event *******");

            mStoreSessionId = UUID.randomUUID().toString();
            mStoreImpressionTimeStamp = SystemClock.elapsedRealtime();

            JSONObject message = MessageBuilder.buildStoreImpressionMessage(storeName, items, mStoreSessionId);
            transmitMessage(message, null);
        });
    }

    public synchronized void trackStoreExit(final String storeName) {
        if (sContext == null) {
            return;
        }
        // Cleared at once so that the next impression does not emit a second exit for this store.
        mStoreName = null;
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking STORE_EXIT Event *******");

            if (TextUtils.isEmpty(mStoreSessionId))
                mStoreSessionId = UUID.randomUUID().toString();

            // Whole seconds since the impression, rounded down; for example, 125400 ms becomes
            // 125. Without a prior impression the timestamp is 0, so this counts from device boot.
            long timeSpent = TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - mStoreImpressionTimeStamp);
            JSONObject message = MessageBuilder.buildStoreExitMessage(storeName, mStoreSessionId, timeSpent);
            transmitMessage(message, null);
        });
    }

    /**
     * Called with the accumulated foreground milliseconds from onBackground; the duration is sent
     * as a string.
     */
    public synchronized void trackTime(final long duration) {
        if (sContext == null) {
            return;
        }
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking TIME_SPENT *******");
            Logger2.debug("Tracked time: " + duration);

            JSONObject timeSpentMessage = MessageBuilder.buildTimeSpentMessage(String.valueOf(duration));
            transmitMessage(timeSpentMessage, null);
        });
    }

    /**
     * Unlike most tracking calls this method is not synchronized, but its work still runs in order
     * on sPubQueue.
     */
    public void trackBalance(final String currency, final long previousValue, final long newValue, final String reason) {
        if (sContext == null) {
            return;
        }
        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking BALANCE *******");

            JSONObject balanceMessage = MessageBuilder.buildBalanceChangedMessage(currency, previousValue, newValue, reason);
            transmitMessage(balanceMessage, null);
        });
    }

    /**
     * An empty action is dropped before queueing. The listener is registered under the message's
     * clientId so that the reply can reach it.
     */
    public synchronized void queryPointsForEvent(final String action, final Object weight, final EventListener<?> listener) {
        if (sContext == null) {
            return;
        } else if (TextUtils.isEmpty(action)) {
            Logger2.debug("Action is empty");
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking QUERY EVENT *******");
            JSONObject rewardForEvent = MessageBuilder.buildRewardForEventQueryMessage(action, weight);
            transmitMessage(rewardForEvent, listener);
        });
    }

    /**
     * The listener becomes the dispatcher's inventory listener rather than being registered per
     * message, so a later call replaces it.
     */
    public synchronized void getInventoryRequest(@Nullable int[] invTypes, @Nullable int[] itemStatuses, final EventListener<?> listener) {
        if (sContext == null || xnEventBuilder == null) {
            return;
        }

        sPubQueue.execute(() -> {
            if (mFlushLayer != null) {
                mFlushLayer.inventoryListener = listener;
            }
            JSONObject message = MessageBuilder.buildInventoryQueryMessage(invTypes, itemStatuses);
            transmitMessage(message, null);
        });
    }

    /**
     * Both lists must be non-empty. They are copied into int arrays and passed to the array
     * overload, which does the queueing.
     */
    public synchronized void getInventoryRequest(@Nullable List<Integer> invTypes, @Nullable List<Integer> itemStatuses, final EventListener<?> listener) {
        if (sContext == null || xnEventBuilder == null) {
            return;
        } else if (invTypes == null || invTypes.isEmpty() || itemStatuses == null || itemStatuses.isEmpty()) {
            return;
        }

        for (int i = 0; i < invTypes.size(); i++) {
            Logger2.warn("invTypes :i :" + i + " " + invTypes.get(i));
        }

        for (int i = 0; i < itemStatuses.size(); i++) {
            Logger2.warn("itemStatuses :i :" + i + " " + itemStatuses.get(i));
        }

        int[] arraytypes = new int[invTypes.size()];
        int[] arrayStatuses = new int[itemStatuses.size()];

        for (int i = 0; i < invTypes.size(); i++) {
            arraytypes[i] = invTypes.get(i);
        }

        for (int i = 0; i < itemStatuses.size(); i++) {
            arrayStatuses[i] = itemStatuses.get(i);
        }

        getInventoryRequest(arraytypes, arrayStatuses, listener);
    }

    @Deprecated
    public synchronized void trackAction(String action) {
        trackAction(action, null);
    }

    /**
     * An empty action is dropped; weight may be null, as in the deprecated overload.
     */
    public synchronized void trackAction(final String action, final Object weight) {
        if (sContext == null) {
            return;
        } else if (TextUtils.isEmpty(action)) {
            Logger2.debug("Action is empty");
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking INAPP_ACTION *******");
            JSONObject payload = MessageBuilder.buildInAppActionMessage(action, weight);
            transmitMessage(payload, null);
        });
    }

    /**
     * A null or empty tag list is dropped; the listener replaces the dispatcher's items listener
     * when the task runs.
     */
    public void getOffers(final List<String> tags, final EventListener<?> listener) {
        if (sContext == null || xnEventBuilder == null) {
            return;
        } else if (tags == null || tags.isEmpty()) {
            return;
        }

        sPubQueue.execute(() -> {

            if (mFlushLayer != null) {
                mFlushLayer.itemsListener = listener;
            }

            JSONObject itemsForTagQueryMessage = MessageBuilder.buildItemsForTagQueryMessage(tags);
            transmitMessage(itemsForTagQueryMessage, null);

        });
    }

    public synchronized void addTag(final String tag) {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking ADD TAG EVENT *******");

            JSONObject addTagMessage = MessageBuilder.buildAddTagMessage(tag);
            transmitMessage(addTagMessage, null);

        });
    }

    public synchronized void removeTag(final String tag) {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            JSONObject removeTagMessage = MessageBuilder.buildRemoveTagMessage(tag);
            transmitMessage(removeTagMessage, null);
        });
    }

    /**
     * Uses asset level 2, card 0 and level 2.
     */
    public synchronized void getLoyaltyDetails(final EventListener<?> listener) {
        getLoyaltyDetails("2", "0", "2", listener);
    }

    /**
     * Without a registered redeem callback nothing happens and no timer starts. Otherwise the
     * redemption id is marked pending and its 7-second timeout is scheduled before the app is
     * asked to grant the reward.
     */
    public void setRewardInProgress(LoyTransaction transaction) {
        if (callback != null) {
            mTransaction = transaction;
            Logger2.info("Calling mother app callback with SKU :" + mTransaction.getRedeem().getReward().getRedeemable().getSku());
            pendingRedemptions.add(transaction.getRedeem().getRedemption().getId());
            scheduleRedemptionTimeout(transaction.getRedeem().getRedemption().getId());
            callback.redeemCallback(mTransaction.getRedeem().getReward().getRedeemable(), mTransaction.getRedeem().getRedemption().getId(), mTransaction.getAmount());
        } else Logger2.warn("redeemCallback is not Registered");
    }

    public void registerRedeemCallback(RedeemListener callback) {
        this.callback = callback;
    }

    /**
     * The null check changes nothing; the field ends up null either way.
     */
    public void unregisterRedeemCallBack() {
        if (callback != null) {
            callback = null;
        }
    }

    /**
     * Runs on the caller's thread and does nothing before initialize has created networkManager.
     */
    public void startRewardRedemption(String rewardId, EventListener<?> listener) {
        if (networkManager != null) {
            networkManager.startRedemption("rewards", rewardId, listener);
        }
    }

    public void completeRewardRedemption(boolean status, String tag, RedemptionCompleteFlowListener callback) {
        if (networkManager != null) {
            networkManager.completeRedemption(status, tag, callback);
        }
    }

    /**
     * Runs on sPubQueue. onLoaded is called as soon as the request has been handed to
     * networkManager, and the result goes to the EventListener.
     */
    public void getAd(IAppOptions iAppOptions, IAdListener adListener, EventListener<?> listener) {
        if (networkManager == null || iAppOptions == null || adListener == null || interstitial == null) return;
        sPubQueue.execute(() -> {
            if (broadcastReceiver != null) {
                broadcastReceiver.listener = adListener;
            }

            interstitial.appOptions = iAppOptions;
            networkManager.getAd(interstitial.buildMessage(), listener);
            adListener.onLoaded();
        });
    }

    /**
     * Every dependency must exist, so calls made before initialize has finished are dropped. The
     * request runs on sPubQueue, and the response is checked before any image is downloaded.
     */
    public void showAd(IAppOptions iAppOptions, IAdListener adListener) {

        if (networkManager == null || sContext == null || sLoyalty == null || iAppOptions == null || adListener == null || interstitial == null)
            return;

        sPubQueue.execute(() -> {
            if (broadcastReceiver != null) {
                broadcastReceiver.listener = adListener;
            }

            interstitial.appOptions = iAppOptions;
            networkManager.getAd(interstitial.buildMessage(), new ApiCallback() {
                @Override
                public void onSucceed(Object object, NetworkResponse response) {
                    IAdModel adModel = (IAdModel) object;
                    IAdResponse payload = adModel.getPayload();
                    IAdContent content = payload != null ? payload.getContent() : null;

                    // validate the interstitial response, error stays null when it is valid
                    String error = null;
                    // Checks run in this order, and the first failure sets the error: content,
                    // background, children, button properties, presence of both buttons, app
                    // options, then the image or html payload.
                    if (content == null) {
                        error = "Interstitial Content is null";
                    } else {
                        IAdAsset assets = content.getAssets();
                        if (assets == null || assets.getBackground() == null) {
                            error = "Interstitial Background image is null";
                        } else {
                            List<IAdChild> children = content.getChildren();
                            if (children == null || children.isEmpty()) {
                                error = "Interstitial Children List is null or empty";
                            } else {
                                boolean hasCloseButton = false;
                                boolean hasActionButton = false;
                                for (IAdChild child : children) {
                                    // Every BUTTON child needs style, action and assets; one that
                                    // lacks any of them fails the ad, even if it is neither
                                    // closeBtn nor actionBtn.
                                    if (child.getType().equals("BUTTON")) {
                                        if (child.getTag().equals("closeBtn")) {
                                            hasCloseButton = true;
                                        } else if (child.getTag().equals("actionBtn")) {
                                            hasActionButton = true;
                                        }
                                        if (child.getStyle() == null || child.getAction() == null
                                                || child.getAssets() == null) {
                                            error = "Interstitial Button property style is null";
                                            break;
                                        }
                                    }
                                }
                                if (error == null) {
                                    // Both a closeBtn and an actionBtn button are required.
                                    if (!hasCloseButton || !hasActionButton) {
                                        error = "Interstitial Button is missing";
                                    } else {
                                        IAppOptions appOptions = interstitial.appOptions;
                                        if (appOptions == null) {
                                            error = "Interstitial iAppOptions is null";
                                        } else if (appOptions.isImage()
                                                && (payload.getImage() == null || payload.getImage().equals(""))) {
                                            error = "Interstitial Center image is null or empty";
                                        } else if (interstitial.appOptions.isHtml()
                                                && (payload.getHtml() == null || payload.getHtml().equals(""))) {
                                            error = "Interstitial Html is null";
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // true with an empty message when every check passed, otherwise false with the
                    // first error.
                    Pair<Boolean, String> validResult = error == null
                            ? Pair.create(Boolean.TRUE, "")
                            : Pair.create(Boolean.FALSE, error);

                    // A failed check reports the error and, when a payload exists, sends a FAILED
                    // ad event with its id.
                    if (validResult.first != null && !validResult.first) {
                        adListener.onFailed(validResult.second);
                        if (adModel.getPayload() != null) {
                            networkManager.trackAd(InterstitialMessageBuilder.buildEventMessage("FAILED", adModel.getPayload().getId(), null));
                        }
                    } else {
                        // onLoaded comes before the image download; the interstitial opens later,
                        // and only if downloadAdImages finds no cancel and loads every image.
                        adListener.onLoaded();
                        if (userData != null)
                            downloadAdImages(adModel.getPayload(), adListener, userData.language);
                    }
                }

                @Override
                public void onError(NetworkResponse response) {
                    // A network error also clears any pending cancel, so it cannot affect the next
                    // ad.
                    adListener.onFailed(response.getError());
                    isAdCanceled = false;
                }
            });
        });
    }

    /*
      Marks a pending showAd request as canceled so that its interstitial is not shown.
    */
    public void cancelAdRequest() {
        // downloadAdImages consumes the flag; a network error in showAd also clears it.
        isAdCanceled = true;
    }

    public void setLoySounds(boolean sound) {
        this.publisherSound = sound;
    }

    /**
     * Sound plays only when both the back end and the publisher allow it.
     */
    public boolean isSoundEnabled() {
        return this.backEndSound && this.publisherSound;
    }

    /**
     * Does nothing while offline, after pool has been shut down, or while user data is missing or
     * flushing is disabled.
     */
    public void dumpEvents() {
        if (!NetworkState.getInstance(sContext).isOnline()) {
            return;
        }

        if (pool != null && pool.isShutdown()) {
            return;
        }

        if (userData != null && userData.flushEnabled) {
            mFlushLayer.flush();
        }
    }

    /**
     * A null locale falls back to the device default; before startSession nothing changes.
     */
    @Deprecated
    public Syrira setLanguage(Locale local) {
        if (userData == null) {
            return this;
        }

        userData.locale = local == null ? Locale.getDefault() : local;
        return this;
    }

    /**
     * The write is queued on sPubQueue, so it runs after initialize; it returns early only when
     * preferences are not yet set up at call time.
     */
    public Syrira setLOYOrientation(final Orientation orientation) {
        if (sSessionHandler == null) {
            return this;
        }
        sPubQueue.execute(() -> {
            SharedPreferences.Editor editor = sSessionHandler.prefs.edit();
            editor.putInt("orientation", orientation.getOrientationType());
            editor.apply();
        });
        return this;
    }

    /**
     * Created lazily from sContext when initialize has not set one yet.
     */
    public FileDownloader getDataLoader() {
        if (mDataLoader == null) {
            mDataLoader = new FileDownloader(sContext);
        }
        return mDataLoader;
    }

    /**
     * Created lazily from sContext; initialize replaces it with a new loader.
     */
    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(sContext);
        }
        return mImageLoader;
    }

    public boolean isRtl() {
        return isRTL;
    }

    /**
     * Returns null when the asset cannot be loaded, since createFromAsset throws a
     * RuntimeException in that case.
     */
    public Typeface getTypeface(String path) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(sContext.getAssets(), path);
        } catch (RuntimeException e) {
            Logger2.warn("Error : " + e.getMessage());
        }

        return typeface;
    }

    /**
     * Listeners are grouped by client id; the set deduplicates them by equals, so registering the
     * same listener twice for one id keeps one entry.
     */
    public void registerListener(String id, EventListener<?> eventListener) {
        ListenerRegistry listenerMap = mFlushLayer.listenersByType;
        Set<EventListener<?>> clientIdListenerSet = listenerMap.get(id);

        if (clientIdListenerSet == null) {
            clientIdListenerSet = new HashSet<>();
        }

        clientIdListenerSet.add(eventListener);
        listenerMap.put(id, clientIdListenerSet);
    }

    /**
     * Removes every listener under that id.
     */
    public void unregisterListener(String id) {
        if (mFlushLayer.listenersByType != null) {
            mFlushLayer.listenersByType.removeListeners(id);
        }
    }

    /**
     * Called by the app or by the timeout task. It removes the pending id and cancels the timer
     * without interrupting it, so a timeout that is already running still finishes.
     */
    public void redemptionIsCompleted(boolean status, String tag) {

        Logger2.info("Redemption is Completed :" + status);
        pendingRedemptions.remove(tag);

        if (redemptionTimeoutTimers.containsKey(tag)) {
            Objects.requireNonNull(redemptionTimeoutTimers.get(tag)).cancel(false);
            redemptionTimeoutTimers.remove(tag);
        }

        // The listener gets the status, the tag and the last transaction from setRewardInProgress.
        if (redemptionListener != null) {
            redemptionListener.onTransaction(status, tag, mTransaction);
        } else Logger2.warn("redemptionIsCompleted is not Registered");
    }

    public void registerRedemptionCallback(LoyTransactionListener callback) {
        redemptionListener = callback;
    }

    /**
     * Null or empty ids are ignored, and nothing happens before networkManager exists.
     */
    public void clearNotification(String id, final NotificationCallback callback) {
        if (id == null || id.isEmpty())
            return;

        if (networkManager != null) {
            this.networkManager.getNotifications(id, callback);
        }
    }

    /**
     * Delegates to viewScratchRequest after rejecting a null or empty tag.
     */
    public void getOfferReward(String tag, EventListener<?> listener) {
        if (tag == null || tag.isEmpty()) {
            return;
        }

        viewScratchRequest(tag, listener);
    }

    /**
     * Starts without extra key-value pairs; the security key and SDK key passed to startSDK are
     * null.
     */
    public synchronized Syrira startSession(Context context, String appToken, Locale locale, String userName) {
        return startSDK(context, null, appToken, null, locale, userName, null);
    }

    public synchronized Syrira startSession(Context context, String appToken, Locale locale, String userName, HashMap<String, String> kvP) {
        return startSDK(context, null, appToken, null, locale, userName, kvP);
    }

    public SessionManager getStartConfigCallback() {
        return mSessionManager;
    }

    public void setStartListener(StartListener listener) {
        if (listener == null) {
            return;
        }
        mStartListener = listener;
    }

    public void removeStartListener() {
        mStartListener = null;
    }

    /**
     * Reads the current user and app data, so it needs initialize to have set them up; each call
     * creates a new random clientId.
     */
    public JSONObject getMessageHeader() {
        String username = userData.username;
        String syriraId = userData.syriraId;
        String apiKey = this.applicationData.appToken;
        String packageName = this.applicationData.packageName;
        String timezone = userData.timezone;
        String appVersion = this.applicationData.appVersion;
        String clientId = UUID.randomUUID().toString();
        return MessageBuilder.buildMessageHeader(username, syriraId, apiKey, packageName, "4.0.2", timezone, appVersion, clientId, userData.deviceId, userData.sessionId);
    }

    /**
     * Always throws, whatever the arguments.
     */
    public synchronized Syrira customStartSession(Context context, String secKey, String appToken, String publisherId, Locale locale, String userName, HashMap<String, String> kvP) {
        throw new IllegalArgumentException("You are must call this function only on debug mode. You should call startSession(Context context, String appToken, Locale locale, String userName, HashMap<String, String> kvpMap) instead.");
    }

    /**
     * The limit must be 0, 1 or 2; any other value drops the call silently. It is sent as the
     * assetLevel query parameter.
     */
    public synchronized void getLoyalty(String limit, EventListener<?> listener) {

        if (!limit.equals("0") && !limit.equals("1") && !limit.equals("2"))
            return;

        if (sContext == null)
            return;

        if (networkManager == null)
            return;
        sPubQueue.execute(() -> {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("assetLevel", limit);
            networkManager.getLoyalty(queryParams, listener);
        });
    }

    /**
     * Each of the three values must be 0, 1 or 2, otherwise the call is dropped; they are sent as
     * query parameters to getLoyaltyV2.
     */
    public synchronized void getLoyaltyDetails(final String assetLevel, final String card, final String level, final EventListener<?> listener) {

        if (!assetLevel.equals("0") && !assetLevel.equals("1") && !assetLevel.equals("2"))
            return;

        if (!card.equals("0") && !card.equals("1") && !card.equals("2"))
            return;

        if (!level.equals("0") && !level.equals("1") && !level.equals("2"))
            return;

        if (sContext == null || networkManager == null)
            return;

        sPubQueue.execute(() -> {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("assetLevel", assetLevel);
            queryParams.put("card", card);
            queryParams.put("level", level);
            networkManager.getLoyaltyV2(queryParams, listener);
        });
    }

    /**
     * The listener is registered under the message's clientId through transmitMessage.
     */
    public synchronized void viewDetailsRequest(final String documentId, final String documentType, final EventListener<?> listener) {
        if (sContext == null || xnEventBuilder == null) {
            return;
        }

        sPubQueue.execute(() -> {
            JSONObject detailViewQueryMessage = MessageBuilder.buildDetailViewQueryMessage(documentId, documentType);
            transmitMessage(detailViewQueryMessage, listener);

        });
    }

    /**
     * Sends the quest id and group index; the reply goes to the listener registered under the
     * message's clientId.
     */
    public synchronized void viewQuestDetailsRequest(final String questId, final int groupIndex, final EventListener<?> listener) {

        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            JSONObject questQueryMessage = MessageBuilder.buildQuestGroupsQueryMessage(questId, groupIndex);
            transmitMessage(questQueryMessage, listener);
        });
    }

    /**
     * The listener is set as the dispatcher's lottery listener and is also registered under the
     * message's clientId.
     */
    public synchronized void viewScratchRequest(final String lotteryId, final EventListener<?> listener) {
        if (sContext == null || xnEventBuilder == null) {
            return;
        }
        sPubQueue.execute(() -> {
            if (mFlushLayer != null) {
                mFlushLayer.lotteryListener = listener;
            }
            JSONObject lotteryRewardQueryMessage = MessageBuilder.buildLotteryRewardQueryMessage(lotteryId);
            transmitMessage(lotteryRewardQueryMessage, listener);
        });
    }

    /**
     * Accepts any status, unlike statusUpdateRequest, and attaches the listener.
     */
    public synchronized void statusUpdateScratchRequest(final String tacticID, final String status, final EventListener<?> listener) {
        if (sContext == null) {
            return;
        }
        sPubQueue.execute(() -> {
            JSONObject tacticStatusUpdateMessage = MessageBuilder.buildTacticStatusUpdateMessage(tacticID, status);
            transmitMessage(tacticStatusUpdateMessage, listener);
        });
    }

    /**
     * Only active, inactive, pending and completed are sent; any other status is dropped without a
     * log.
     */
    public synchronized void statusUpdateRequest(final String tacticID, final String status) {
        if (sContext == null) {
            return;
        }

        if (status.equals("active")
                || status.equals("inactive")
                || status.equals("pending")
                || status.equals("completed")) {

            sPubQueue.execute(() -> {
                JSONObject tacticStatusUpdateMessage = MessageBuilder.buildTacticStatusUpdateMessage(tacticID, status);
                transmitMessage(tacticStatusUpdateMessage, null);
            });

        }
    }

    /**
     * Sends the ids together with the type and level filters; the listener is keyed by the
     * message's clientId.
     */
    public synchronized void viewLoyaltyItemsQueryRequest(final ArrayList<String> ids, final String type, final String level, final String assetLevel, final EventListener<?> listener) {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            JSONObject loyItemsQueryMessage = MessageBuilder.buildLoyItemsQueryMessage(ids, type, level, assetLevel);
            transmitMessage(loyItemsQueryMessage, listener);
        });
    }

    /**
     * The whole map becomes a single WP_TRACK_KVP_COMMAND message.
     */
    public synchronized void trackKVP(HashMap<String, String> hashMap) {
        if (sContext == null) {
            return;
        }

        sPubQueue.execute(() -> {
            Logger2.debug("******* Tracking KVP Event *******");

            JSONObject kvpMessage = MessageBuilder.wrapMessage(JsonBuilder.createJsonFromMap(hashMap),
                    "WP_TRACK_KVP_COMMAND");

            transmitMessage(kvpMessage, null);
        });
    }

    /**
     * An empty key or value is dropped; otherwise it becomes a one-entry map.
     */
    public synchronized void trackKVP(String key, String val) {

        if (sContext == null)
            return;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val))
            return;

        HashMap<String, String> payload = new HashMap<>();
        payload.put(key, val);
        trackKVP(payload);
    }

    /**
     * Reads a persisted flag that defaults to false; it is false before startSession.
     */
    public boolean isUserInControlGroup() {
        return instance != null && sContext != null && sSessionHandler.getBoolean("control_group", false);
    }

    /**
     * Reads the persisted pricing control group flag, which defaults to false.
     */
    public boolean isUserInPricingControlGroup() {
        return instance != null && sContext != null && sSessionHandler.getBoolean("pricing_control_group", false);
    }

    /**
     * Before the pricing center exists, each item maps to itself; for example, [a, b] gives {a=a,
     * b=b}. Afterwards resolveSkus does the mapping.
     */
    public synchronized HashMap<String, String> getSkus(List<String> items) {

        if (items == null || items.isEmpty())
            return new HashMap<>();

        if (sContext == null || sPricingCenter == null) {
            HashMap<String, String> skus = new HashMap<>();
            for (String i : items)
                skus.put(i, i);
            return skus;
        }

        return sPricingCenter.resolveSkus(items);
    }

    /**
     * A null intent is ignored; a call is logged before each start.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
