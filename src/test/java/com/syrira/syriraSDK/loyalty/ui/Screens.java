package com.syrira.syriraSDK.loyalty.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The game's side for the loyalty screen tests: a session started against the backend stand-in,
 * the screen opened as the main menu opens it, and what the screen shows.
 */
final class Screens {
    private Screens() {
    }

    /**
     * A new process whose session has started; the game grants each redeemed reward at once. Frames
     * wait for the clock: each screen's particle view animates without end.
     */
    static SdkHost session() throws Exception {
        ShadowChoreographer.setPaused(true);
        SdkHost.restart();
        SdkHost host = new SdkHost();
        host.start("token-1", "alice");
        assertTrue(until(() -> host.calls.contains("onSessionStarted")));
        Syrira.getInstance().registerRedeemCallback((redeemable, id, amount) -> Syrira.getInstance().redemptionIsCompleted(true, id));
        return host;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, its clock moving on, until condition holds (10 s at most); true if it did. */
    static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Moves the clock on a frame at a time, so that animations see each frame. */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static void tap(View view) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(20);
    }

    /** The text a WPTextView, WPResizedText or WPTextResizedButton shows. */
    static String text(View view) {
        return String.valueOf(field(view, "text"));
    }

    /** The value of a view's own field. */
    static Object field(Object object, String name) {
        try {
            for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    // the superclass's
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The result dialog the screen shows, once its OK button is up, or null. */
    static RedeemDialog dialog(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RedeemDialog && ((RedeemDialog) fragment).okButton != null
                    && ((RedeemDialog) fragment).okButton.getVisibility() == View.VISIBLE) {
                return (RedeemDialog) fragment;
            }
        }
        return null;
    }
}
