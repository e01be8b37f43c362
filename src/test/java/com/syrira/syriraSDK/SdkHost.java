package com.syrira.syriraSDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import backend.BackendServer;

import com.syrira.syriraSDK.api.StartListener;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.storage.events.EventStore;
import com.syrira.syriraSDK.storage.prefs.SecurePreferences;
import com.syrira.syriraSDK.storage.prefs.SecurePrefs;
import com.syrira.syriraSDK.utils.BaseUrls;
import com.syrira.syriraSDK.utils.NetworkState;
import com.syrira.syriraSDK.utils.NetworkStateCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * The game's side for the SDK tests: the backend stand-in that BaseUrls points at, a Syrira as on
 * a new process start (its singletons cleared; the app's storage kept), the StartListener calls it
 * made, and the system's part of telling the SDK's network callback that the network is up.
 */
public final class SdkHost {
    public final BackendServer backend;
    /**
     * StartListener calls come from SDK threads while tests read the list.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public SdkHost() throws Exception {
        backend = new BackendServer();
        // BaseUrls is static: each host points the SDK at its own backend, so it is built before
        // start.
        BaseUrls.baseUrl = backend.getUrl();
        BaseUrls.imagesUrl = backend.getImagesUrl();
    }

    /**
     * A new process: the SDK's threads and network callbacks end and its static state is cleared (the
     * singletons of Syrira, LoyaltyManager, the activity monitor, NetworkState, and the prefs the
     * secure stores hold).
     */
    public static void restart() throws Exception {
        // Read by reflection, as are the other fields below.
        Syrira old = (Syrira) field("instance").get(null);
        if (old != null) {
            // shutdownNow so the old instance's queued work cannot reach a later test's backend.
            for (String name : new String[]{"sPubQueue", "pool"}) {
                ExecutorService executor = (ExecutorService) field(name).get(old);
                if (executor != null) executor.shutdownNow();
            }
        }
        field("instance").set(null, null);
        // A copy is iterated because unregistering changes the list; only the SDK's own callbacks
        // are removed.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            if (callback instanceof NetworkStateCallback) connectivity().unregisterNetworkCallback(callback);
        }
        for (Class<?> type : new Class<?>[]{LoyaltyManager.class, SyriraActivityMonitor.class, NetworkState.class,
                SecurePrefs.class, SecurePreferences.class}) {
            // The Secure* classes keep their state in "prefs", the others in "instance".
            Field instance = type.getDeclaredField(type.getSimpleName().startsWith("Secure") ? "prefs" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Sets the start listener, starts the session and, once the SDK listens for the network, reports it available. */
    public Syrira start(String appToken, String user) {
        // Set before startSession, so a quick reply cannot come before the listener.
        Syrira.getInstance().setStartListener(new StartListener() {
            @Override
            public void onSessionStarted() {
                calls.add("onSessionStarted");
            }

            @Override
            public void onStartSessionError() {
                calls.add("onStartSessionError");
            }
        });
        Syrira syrira = Syrira.getInstance().startSession(RuntimeEnvironment.getApplication(), appToken, null, user);
        // After startSession, since the network callback is registered during the start.
        networkUp();
        return syrira;
    }

    /** The system's part: once the SDK has registered its default-network callback, tells it that a network is available. */
    public static void networkUp() {
        ConnectivityManager cm = connectivity();
        // Gives up silently after 30 s; then no callback is told.
        waitUntil(() -> shadowOf(cm).getNetworkCallbacks().stream().anyMatch(c -> c instanceof NetworkStateCallback));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (callback instanceof NetworkStateCallback) callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Waits until every call queued on the SDK's API thread so far has run. */
    public static void drain() throws Exception {
        // An empty task as a barrier: it finishes after the earlier calls only while sPubQueue
        // runs its tasks one at a time, in order. The wait's result is ignored, so this also
        // returns after 30 s.
        Future<?> done = ((java.util.concurrent.ScheduledThreadPoolExecutor) field("sPubQueue").get(Syrira.getInstance())).submit(() -> { });
        waitUntil(done::isDone);
    }

    /** How many events are still in the SDK's database. */
    public static int pending() {
        try {
            // Reflection errors are rethrown unchecked so this can be used inside waitUntil's
            // conditions.
            return ((EventStore) field("mDatabaseLayer").get(Syrira.getInstance())).getPendingEvents().size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() throws Exception {
        // The SDK's threads are ended before the backend they send to.
        restart();
        backend.stop();
    }

    /** Runs the main looper until condition holds (30 s at most); true if it did. */
    public static boolean waitUntil(BooleanSupplier condition) {
        // Wall-clock time; the looper's clock does not move here.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Runs what is posted to the main looper; the sleep lets the SDK's other threads go
            // on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt counts as not met.
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper, its clock moving on too so the views lay out and draw, until condition holds; true if it did. */
    public static boolean until(BooleanSupplier condition) {
        return waitUntil(() -> {
            // Moves the looper clock 20 ms each round so delayed posts run too, which waitUntil
            // alone never does.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Recreates the activity as a rotation does (its view models kept). Robolectric's last step, the
     * window focus, fails while frames wait for the looper's clock; the new activity has resumed by then.
     */
    public static <T extends Activity> T recreate(ActivityController<T> controller) {
        try {
            controller.recreate();
        } catch (NullPointerException e) {
            // Only the NullPointerException from windowFocusChanged, one frame below, is
            // swallowed; any other is rethrown.
            if (!e.getStackTrace()[1].getMethodName().equals("windowFocusChanged")) throw e;
        }
        return controller.get();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static Field field(String name) throws Exception {
        Field field = Syrira.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
