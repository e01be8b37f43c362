/*
 * Tests the ad calls on Syrira against SdkHost's local backend. showAd fetches an ad, loads its
 * images and opens InterstitialActivity, while getAd and cancelAdRequest stop short of opening it.
 * Each test records listener callbacks in calls, reads the backend's request log and ad tracks,
 * and takes started activities from the ShadowApplication. setUp restarts the host and waits for
 * onSessionStarted before any ad call, and tearDown stops the host.
 */
package com.syrira.syriraSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrira.syriraSDK.api.IAdListener;
import com.syrira.syriraSDK.api.IAppOptions;
import com.syrira.syriraSDK.interstitial.ui.InterstitialActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private SdkHost host;
    private Syrira syrira;
    /**
     * Robolectric's shadow records each activity the SDK starts, and getNextStartedActivity hands
     * them out one at a time in order.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Callbacks can arrive on other threads while the test polls and compares the list, so a
     * thread-safe list is used.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final IAdListener listener = new IAdListener() {
        public void onLoaded() { calls.add("onLoaded"); }
        public void onFailed(String error) { calls.add("onFailed " + error); }
        public void onOpened() { calls.add("onOpened"); }
        public void onClick(String action) { calls.add("onClick " + action); }
        public void onClosed() { calls.add("onClosed"); }
    };

    @Before
    public void setUp() throws Exception {
        SdkHost.restart();
        host = new SdkHost();
        syrira = host.start("token-1", "alice");
        assertTrue(SdkHost.waitUntil(() -> host.calls.contains("onSessionStarted")));
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void showAdOpensTheAdWithItsImagesAndReportsItsButtons() throws Exception {
        // showAd sends ad/get with adType and tag taken from the options, fetches the three images
        // and calls onLoaded, all before the activity intent appears. So when the intent is seen,
        // calls holds onLoaded alone.
        syrira.showAd(options("level_end"), listener);
        Intent intent = nextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Collections.singletonList("onLoaded"), calls);
        JSONObject query = host.backend.requests("ad/get").get(0).json().getJSONObject("payload");
        assertEquals("interstitial", query.getString("adType"));
        assertEquals("level_end", query.getString("tag"));
        for (String image : new String[]{"ad_bg", "ad_main", "ad_close"}) {
            assertEquals(200, host.backend.requests("images/" + image + ".png").get(0).code);
        }

        // the activity shows the background, main image and close button (36, 32, 12 px wide) and the colour action button
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        // The content view's first child is the ad layout. Children 0 to 2 are the image views,
        // and child 3 is the action button.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        List<Integer> widths = new ArrayList<>();
        // Images are set asynchronously, so the check is repeated until all three drawables are
        // bitmaps. widths is cleared on each pass so a partial pass never adds to the next.
        assertTrue(SdkHost.waitUntil(() -> {
            widths.clear();
            for (int i = 0; i < 3; i++) {
                if (((ImageView) root.getChildAt(i)).getDrawable() instanceof BitmapDrawable)
                    widths.add(((BitmapDrawable) ((ImageView) root.getChildAt(i)).getDrawable()).getBitmap().getWidth());
            }
            return widths.size() == 3;
        }));
        assertEquals(Arrays.asList(36, 32, 12), widths);
        // 0xFF43A047 is an opaque colour (alpha FF), compared with the action button's background.
        assertEquals(0xFF43A047, ((ColorDrawable) root.getChildAt(3).getBackground()).getColor());
        // Setting up the activity yields one IMPRESSION track and the onOpened callback.
        assertTrue(SdkHost.waitUntil(() -> host.backend.adTracks().size() == 1));
        assertEquals(Arrays.asList("onLoaded", "onOpened"), calls);
        assertTrack(0, "IMPRESSION", null);

        // the action button: onClick with the button's action, tracked as BTN_CLICKED; the screen closes
        root.getChildAt(3).performClick();
        assertTrue(SdkHost.waitUntil(() -> host.backend.adTracks().size() == 2));
        assertEquals(Arrays.asList("onLoaded", "onOpened", "onClick store"), calls);
        assertTrack(1, "BTN_CLICKED", "actionBtn");
        assertTrue(activity.isFinishing());

        // shown again, the close button: onClosed, tracked as BTN_CLOSE
        calls.clear();
        // A second show adds its own IMPRESSION at index 2, so the close button's track is the
        // fourth, at index 3.
        syrira.showAd(options("level_end"), listener);
        activity = Robolectric.buildActivity(InterstitialActivity.class, nextStartedActivity()).setup().get();
        ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        assertTrue(SdkHost.waitUntil(() -> host.backend.adTracks().size() == 4));
        assertEquals(Arrays.asList("onLoaded", "onOpened", "onClosed"), calls);
        assertTrack(3, "BTN_CLOSE", "closeBtn");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAdFailingTheChecksOrNoAdGivesOnFailed() throws Exception {
        // an ad without a close button: onFailed and a FAILED track, no images, no screen
        JSONObject broken = new JSONObject(host.backend.ads().get(0).toString()).put("id", "ad2").put("tag", "broken");
        // The ad is copied through a toString round trip so that ad 1 is left untouched. Removing
        // child 1 of the content makes the copy fail the check before any image is fetched. Only a
        // FAILED track carrying the copy's id ad2 is sent.
        broken.getJSONObject("content").getJSONArray("children").remove(1);
        host.backend.ads().add(broken);
        syrira.showAd(options("broken"), listener);
        assertTrue(SdkHost.waitUntil(() -> host.backend.adTracks().size() == 1));
        assertEquals(Collections.singletonList("onFailed Interstitial Button is missing"), calls);
        assertEquals("FAILED", host.backend.adTracks().get(0).getString("action"));
        assertEquals("ad2", host.backend.adTracks().get(0).getString("contentInstanceId"));

        // no ad for the tag: the server's answer goes to onFailed, with nothing tracked
        calls.clear();
        // The backend answers 404 for an unknown tag. The listener gets the server's JSON body in
        // onFailed, and the track count stays at the one FAILED track.
        syrira.showAd(options("none"), listener);
        assertTrue(SdkHost.waitUntil(() -> !calls.isEmpty()));
        assertEquals(404, host.backend.requests("ad/get").get(1).code);
        assertTrue(calls.get(0), calls.get(0).startsWith("onFailed {\"code\":\"404\""));
        assertEquals(1, host.backend.adTracks().size());
        assertNoAdShown();

        // an answer without an ad: onFailed, with nothing tracked
        calls.clear();
        // The next ad/get is answered with a bare 200, so there is no ad content to build from.
        host.backend.replyNext("ad/get", 200);
        syrira.showAd(options("level_end"), listener);
        assertTrue(SdkHost.waitUntil(() -> !calls.isEmpty()));
        assertEquals(Collections.singletonList("onFailed Interstitial Content is null"), calls);
        assertEquals(1, host.backend.adTracks().size());
    }

    @Test
    public void getAdReportsOnLoadedWithoutOpeningTheAd() throws Exception {
        // getAd with a null third argument reports onLoaded, but no images are fetched and no
        // screen is opened.
        syrira.getAd(options("level_end"), listener, null);
        assertTrue(SdkHost.waitUntil(() -> host.backend.requests("ad/get").size() == 1 && !calls.isEmpty()));
        assertEquals(200, host.backend.requests("ad/get").get(0).code);
        assertEquals(Collections.singletonList("onLoaded"), calls);
        assertNoAdShown();
    }

    @Test
    public void cancelAdRequestStopsThePendingShowAdOnly() throws Exception {
        // The cancel comes right after showAd, so the ad still loads and reports onLoaded but is
        // not opened.
        syrira.showAd(options("level_end"), listener);
        syrira.cancelAdRequest();
        assertTrue(SdkHost.waitUntil(() -> !calls.isEmpty()));
        assertEquals(Collections.singletonList("onLoaded"), calls);
        assertNoAdShown();

        // the cancel is spent: the next showAd opens
        syrira.showAd(options("level_end"), listener);
        assertEquals(InterstitialActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Every tracked ad here is ad1. optString with a null default makes elementTag null for tracks
     * that carry none, such as IMPRESSION.
     */
    private void assertTrack(int index, String action, String elementTag) {
        JSONObject track = host.backend.adTracks().get(index);
        assertEquals(action, track.optString("action"));
        assertEquals("ad1", track.optString("contentInstanceId"));
        assertEquals(elementTag, track.optString("elementTag", null));
    }

    private void assertNoAdShown() throws Exception {
        // were it going on, the images would be fetched and the screen opened within this time
        Thread.sleep(300);
        // Idling runs any startActivity the SDK has posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedActivity());
        assertTrue(host.backend.requests("images/ad_bg.png").isEmpty());
    }

    private Intent nextStartedActivity() {
        // A one-element array lets the lambda store the intent it pops. The assignment sits inside
        // the condition so the same call both takes and tests it.
        Intent[] started = new Intent[1];
        assertTrue(SdkHost.waitUntil(() -> (started[0] = app.getNextStartedActivity()) != null));
        return started[0];
    }

    /**
     * Image-only interstitial options, with only the tag changing between calls.
     */
    private static IAppOptions options(String tag) {
        return new IAppOptions() {
            public boolean isHtml() { return false; }
            public boolean isImage() { return true; }
            public String getAdType() { return "interstitial"; }
            public String getTag() { return tag; }
        };
    }
}
