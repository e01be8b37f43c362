/*
 * Runs every part of the program once from the game's side and prints what each part hands back.
 * The parts are, in turn: a deeplink, the advertising id, asset packs, DLC from a local
 * ContentServer, and a Syrira session against a local BackendServer. The Syrira session covers
 * tracking, queries, redemption, an interstitial ad and the loyalty menu. Callbacks write into
 * AtomicReferences or copy-on-write lists, and the test waits for them by polling while draining
 * or advancing the main looper. Each section depends on UnityPlayerActivity being set up first. At
 * the end, the backend is stopped and SdkHost.restart runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import cdn.ContentServer;

import com.lantatra.deeplink.JamCityDeeplinkActivity;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.DLCFactory;
import com.lantatra.dlc.DLCHost;
import com.lorsanix.android.AdvertisingIdFetcher;
import com.lorsanix.android.AdvertisingIdResult;
import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.IAdListener;
import com.syrira.syriraSDK.api.IAppOptions;
import com.syrira.syriraSDK.api.NotificationBalanceListener;
import com.syrira.syriraSDK.api.NotificationCallback;
import com.syrira.syriraSDK.api.OfferTagListener;
import com.syrira.syriraSDK.api.RedemptionCompleteFlowListener;
import com.syrira.syriraSDK.api.RedemptionStartFlowListener;
import com.syrira.syriraSDK.api.RewardUnlockListener;
import com.syrira.syriraSDK.api.StartListener;
import com.syrira.syriraSDK.api.StringListener;
import com.syrira.syriraSDK.interstitial.ui.InterstitialActivity;
import com.syrira.syriraSDK.loyalty.base.wrappers.WPTextView;
import com.syrira.syriraSDK.loyalty.model.loyalty.LoyaltyModel;
import com.syrira.syriraSDK.loyalty.ui.mainmenu.MainMenuActivity;
import com.syrira.syriraSDK.network.request.NetworkResponse;
import com.syrira.syriraSDK.utils.BaseUrls;
import com.unity3d.player.GameAssetPacks;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Unity game's part: Robolectric is the Android host, this class the game's C# side.
 * Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        // The game's activity is set up before anything else, because later sections pass
        // UnityPlayer.currentActivity to the SDKs.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        System.out.println("== deeplink");
        // The deeplink activity is started with a VIEW intent carrying the link. Any Unity
        // messages it sends are printed, followed by the recorded deeplinks.
        Robolectric.buildActivity(JamCityDeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syrira://reward?id=7"))).setup();
        // Printing also clears the messages, so each section shows only its own.
        printMessages();
        System.out.println("deeplinks: " + JamCityDeeplinkActivity.getDeeplinks());

        System.out.println("== advertising id");
        AtomicReference<AdvertisingIdResult> adId = new AtomicReference<>();
        // The result is delivered through a callback into adId, which waitFor polls.
        new AdvertisingIdFetcher().requestAdvertisingId(adId::set);
        waitFor(adId);
        System.out.println("id='" + adId.get().advertisingId + "' trackingEnabled=" + adId.get().trackingEnabled
                + " errorMsg=" + adId.get().errorMsg);

        System.out.println("== asset packs");
        // One real pack and one name that cannot be fetched, so both a completed and a failed
        // outcome are printed.
        GameAssetPacks.fetch(UnityPlayer.currentActivity, "level1", "no such pack");
        System.out.println("== DLC");
        File cdnFolder = Files.createTempDirectory("cdn").toFile();
        DLCHost.publish(cdnFolder, "levels", "level2.txt", "second level", "maps/level2.map", "map data");
        ContentServer cdn = new ContentServer(cdnFolder);   // the game's CDN, on 127.0.0.1
        DLC dlc = DLCFactory.createInstance();
        // The start configuration points the DLC at the local CDN's URL.
        dlc.start("levels", "{\"baseUrl\":\"" + cdn.getUrl() + "\"}", 0, false);
        DLCHost.runScheduledJob();   // the system's part: JobScheduler starts the job
        // resolvePath is only called once the finished message for the DLC has been sent to Unity.
        DLCHost.waitForMessage("event_dlc_finished", false);
        printMessages();
        System.out.println("resolvePath(maps/level2.map) = " + dlc.resolvePath("maps/level2.map", false));
        // levels/intro.txt was not published to the CDN, so its result contrasts with the
        // published maps/level2.map.
        System.out.println("resolvePath(levels/intro.txt) = " + dlc.resolvePath("levels/intro.txt", false));
        // The DLC is disposed before the CDN stops, so it is not left running against a server
        // that has gone.
        dlc.dispose();
        cdn.stop();

        System.out.println("== Syrira SDK");
        BackendServer backend = new BackendServer();   // the game's backend, on 127.0.0.1
        // Both URLs are set before startSession, so every SDK request goes to the local backend.
        BaseUrls.baseUrl = backend.getUrl();
        BaseUrls.imagesUrl = backend.getImagesUrl();
        backend.start.getJSONObject("pricing").put("enabled", true);   // this game's players get pricing tests
        Syrira syrira = Syrira.getInstance();
        AtomicReference<String> started = new AtomicReference<>();
        // Only one of the two callbacks is expected; its name is stored so that waitFor ends on
        // either one.
        syrira.setStartListener(new StartListener() {
            @Override
            public void onSessionStarted() {
                started.set("onSessionStarted()");
            }

            @Override
            public void onStartSessionError() {
                started.set("onStartSessionError()");
            }
        });
        // The session is started first, and the network is then reported as available; only after
        // both does waitFor wait for the listener.
        syrira.startSession(UnityPlayer.currentActivity, "example-app-token", Locale.US, "player-1");
        SdkHost.networkUp();   // the system's part: the default network is available
        waitFor(started);
        System.out.println("StartListener." + started.get());
        List<String> answers = new CopyOnWriteArrayList<>();   // what the SDK hands back, in order
        syrira.setNotificationListener(total -> answers.add("NotificationListener: total " + total));
        syrira.setBalanceIncreasedListener((NotificationBalanceListener) (event, list) ->
                answers.add("balance increased on " + event + " by " + list.get(0).getAmount()));
        syrira.setRewardUnlockedListener((RewardUnlockListener) (event, list) ->
                answers.add("reward unlocked on " + event + ": " + list.get(0).getAmount() + " " + list.get(0).getSku()));
        // These tracking calls are all sent to the backend as events, which are printed further
        // down.
        syrira.trackAction("level_up", null);
        syrira.trackPurchase(0.99, "USD", "GPA.1234", "gems_100", "purchase-token", "signature");
        syrira.trackBalance("coins", 100, 250, "level reward");
        syrira.trackKVP("house", "blue");
        syrira.addTag("vip");
        // Waits until the backend has exactly one WP_ADD_TAG_COMMAND event and SdkHost reports
        // nothing pending, so the tracked events have been sent before the queries below.
        SdkHost.waitUntil(() -> backend.events("WP_ADD_TAG_COMMAND").size() == 1 && SdkHost.pending() == 0);
        syrira.queryPointsForEvent("win_game", null, (StringListener) result -> answers.add("queryPointsForEvent(win_game): " + result));
        syrira.getOffers(Arrays.asList("vip", "gold"), (OfferTagListener) tags -> answers.add("getOffers: " + tags));
        syrira.getLoyaltyDetails(new ApiCallback<LoyaltyModel>() {
            @Override
            public void onSucceed(LoyaltyModel model, NetworkResponse response) {
                answers.add("getLoyaltyDetails: " + model.getBalances().getPoints().getCurrent() + " points, " + model.getTactics().size() + " offers");
            }

            @Override
            public void onError(NetworkResponse response) {
                answers.add("getLoyaltyDetails: error " + response.code);
            }
        });
        syrira.startRewardRedemption("r1", new RedemptionStartFlowListener() {
            @Override
            public void onSucceed(String result) {
                answers.add("startRewardRedemption(r1): " + result);
                // the game grants the reward, then completes the redemption
                syrira.completeRewardRedemption(true, result.replaceAll(".*\"_id\":\"([^\"]+)\".*", "$1"), new RedemptionCompleteFlowListener() {
                    @Override
                    public void onSucceed(String result) {
                        answers.add("completeRewardRedemption: " + result);
                    }

                    @Override
                    public void onError(String error) {
                        answers.add("completeRewardRedemption: error " + error);
                    }
                });
            }

            @Override
            public void onError(String error) {
                answers.add("startRewardRedemption(r1): error " + error);
            }
        });
        syrira.clearNotification("r1", (NotificationCallback) count -> answers.add("clearNotification(r1): total " + count));
        // The callbacks arrive in no fixed order, so the wait checks that each of the seven
        // prefixes has appeared at least once, not their positions.
        SdkHost.waitUntil(() -> Arrays.stream(new String[]{"balance", "reward", "query", "getOffers", "getLoyalty", "complete", "clear"})
                .allMatch(call -> answers.stream().anyMatch(answer -> answer.startsWith(call))));
        answers.forEach(System.out::println);
        System.out.println("getSkus: " + syrira.getSkus(Arrays.asList("gems_100", "coins_500")));
        // For each sdk/start request, prints the username from its header, the app token and the
        // status code the backend answered.
        for (BackendServer.Request request : backend.requests("sdk/start")) {
            System.out.println("backend got sdk/start: " + request.json().getJSONObject("header").getString("username")
                    + " with app token " + request.appToken + ", answered " + request.code);
        }
        // Prints the type and payload of each event the backend returns.
        for (JSONObject event : backend.events(null)) {
            System.out.println("backend got sdk/events: " + event.getString("type") + " " + event.getJSONObject("payload"));
        }
        System.out.println("== interstitial ad");
        List<String> adCalls = new CopyOnWriteArrayList<>();
        // Asks for an image interstitial with the tag level_end; each IAdListener callback is
        // appended to adCalls in the order it fires.
        syrira.showAd(new IAppOptions() {
            public boolean isHtml() { return false; }
            public boolean isImage() { return true; }
            public String getAdType() { return "interstitial"; }
            public String getTag() { return "level_end"; }
        }, new IAdListener() {
            public void onLoaded() { adCalls.add("onLoaded()"); }
            public void onFailed(String error) { adCalls.add("onFailed(" + error + ")"); }
            public void onOpened() { adCalls.add("onOpened()"); }
            public void onClick(String action) { adCalls.add("onClick(" + action + ")"); }
            public void onClosed() { adCalls.add("onClosed()"); }
        });
        // the system's part: the SDK asked for InterstitialActivity once the ad's images loaded; it is started
        AtomicReference<Intent> adIntent = new AtomicReference<>();
        // Each poll takes one intent from Robolectric's queue of started activities. Intents for
        // other activities are dropped, and polling stops at the first InterstitialActivity
        // intent.
        SdkHost.waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();   // skips those started earlier
            if (next != null && next.getComponent().getClassName().equals(InterstitialActivity.class.getName())) adIntent.set(next);
            return adIntent.get() != null;
        });
        // Robolectric does not launch activities from intents, so the ad activity is built from
        // the captured intent. The ad screen is the first child of its content view.
        ViewGroup adScreen = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(InterstitialActivity.class, adIntent.get())
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        adScreen.getChildAt(3).performClick();   // the player taps the action button
        // Two ad/track reports are awaited before the listener calls and the tracks are printed.
        SdkHost.waitUntil(() -> backend.adTracks().size() == 2);
        System.out.println("IAdListener: " + String.join(", ", adCalls));
        for (JSONObject track : backend.adTracks()) System.out.println("backend got ad/track: " + track);
        System.out.println("== loyalty main menu");
        ShadowChoreographer.setPaused(true);   // frames only as the clock runs on: the menu's particle view animates without end
        // The argument "shop" is passed to the loyalty view request, and the resulting
        // MainMenuActivity intent is captured below as with the ad.
        syrira.showLoyaltyView("shop");
        // the system's part: the SDK asked for MainMenuActivity; it is started
        AtomicReference<Intent> menuIntent = new AtomicReference<>();
        SdkHost.waitUntil(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(MainMenuActivity.class.getName())) menuIntent.set(next);
            return menuIntent.get() != null;
        });
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent.get()).setup().get();
        RecyclerView tiles = menu.findViewById(R.id.recycler_view);
        ViewGroup chips = menu.findViewById(R.id.chips_view);
        // The clock advances 20 ms per poll until the offer tiles, the reward chips and the
        // featured fragment are all present.
        SdkHost.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // the clock runs on: the menu lays out
            return tiles.getChildCount() > 0 && chips.getChildCount() > 0
                    && menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) != null;
        });
        // Prints the toolbar title, the number of offer tiles, the number of children in the first
        // chip group and the featured fragment's class.
        System.out.println("MainMenuActivity: title '" + ((WPTextView) menu.findViewById(R.id.toolbar_title)).text + "', "
                + tiles.getChildCount() + " offer tiles, " + ((ViewGroup) chips.getChildAt(0)).getChildCount() + " reward chip, featured "
                + menu.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView).getClass().getSimpleName());
        // Prints the status code of the first loyalty request the backend received.
        System.out.println("backend got sdk/v2/loyalty, answered " + backend.requests("sdk/v2/loyalty").get(0).code);
        menu.findViewById(R.id.toolbar_close_button).performClick();   // the player closes the menu
        // The close button is expected to finish the activity, which isFinishing reports.
        System.out.println("close: finishing=" + menu.isFinishing());
        backend.stop();
        SdkHost.restart();   // no SDK left running for the tests that follow
    }

    /**
     * Each entry in UnityPlayer.messages is the array of arguments of one Unity message. They are
     * printed joined with commas, then cleared.
     */
    static void printMessages() {
        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + String.join(", ", m) + ")");
        }
        UnityPlayer.messages.clear();
    }

    /**
     * Polls for up to 10 s of real time, sleeping 10 ms and then running everything due on the
     * main looper. On timeout it returns without error and leaves the reference null.
     */
    static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
