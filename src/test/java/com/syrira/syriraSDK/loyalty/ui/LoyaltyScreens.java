package com.syrira.syriraSDK.loyalty.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrira.syriraSDK.R;
import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.ui.dialog.RedeemDialog;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game's side for the loyalty screen tests: a started session for player alice (150 points on the
 * backend stand-in) and a RedeemListener that keeps the redemption ids it is asked to grant.
 */
public final class LoyaltyScreens {
    SdkHost host;
    final List<String> granted = new ArrayList<>();

    /**
     * Builds a fresh session for each test: restarts the SDK, clears what was sent to the game,
     * starts alice's session and registers the redeem listener last.
     */
    void start() throws Exception {
        // frames only as the looper's clock runs on: the screens' particle animation never ends
        ShadowChoreographer.setPaused(true);
        SdkHost.restart();
        UnityPlayer.messages.clear();
        host = new SdkHost();
        host.start("token-1", "alice");
        // The listener is registered only after the host has seen at least one callback from the
        // started session.
        assertTrue(SdkHost.waitUntil(() -> !host.calls.isEmpty()));
        // Only the id is kept; each test completes the redemption itself by passing this id to
        // redemptionIsCompleted.
        Syrira.getInstance().registerRedeemCallback((redeemable, redemptionId, amount) -> granted.add(redemptionId));
    }

    void stop() throws Exception {
        host.stop();
    }

    /** Lets the main looper's clock run on by millis. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text a loyalty text view or button shows (its text field: WPTextView sets its own text only once laid out). */
    static String text(View view) {
        try {
            // getDeclaredField looks only at the view's own class, so a subclass of a view that
            // declares text also takes the getText path.
            Field field = view.getClass().getDeclaredField("text");
            field.setAccessible(true);
            return (String) field.get(view);
        } catch (ReflectiveOperationException e) {
            // A view with no text field of its own must be a TextView; any other view throws
            // ClassCastException here.
            return ((TextView) view).getText().toString();
        }
    }

    /** A private field of the object, declared on its class or a superclass. */
    public static Object field(Object object, String name) {
        // Walks up from the runtime class, and the first declaration found wins, so a field of the
        // same name in a subclass hides the superclass's.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // Fails only once the root class has been searched, so a missing field is reported
                // after the whole chain has been tried.
                if (type.getSuperclass() == null) throw new AssertionError(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The redeem dialog shown last, or null. */
    static RedeemDialog dialog(FragmentActivity activity) {
        RedeemDialog dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Keeps the last match in the manager's order and passes over dialogs that have no
            // view, whether dismissed or not yet created.
            if (fragment instanceof RedeemDialog && fragment.getView() != null) dialog = (RedeemDialog) fragment;
        }
        return dialog;
    }

    /** The title and description of the redeem dialog shown last (empty when none is). */
    static List<String> dialogTexts(FragmentActivity activity) {
        RedeemDialog dialog = dialog(activity);
        // An empty list never equals a two-text list, so callers polling with until keep waiting
        // while no dialog is shown.
        if (dialog == null) return new ArrayList<>();
        return Arrays.asList(text(dialog.requireView().findViewById(R.id.title_text_view)),
                text(dialog.requireView().findViewById(R.id.description_text_view)));
    }
}
