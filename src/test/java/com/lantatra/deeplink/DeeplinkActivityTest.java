/*
 * Robolectric tests for the deeplink entry activity. Each test builds it from an intent, then
 * checks the messages sent to Unity, the recorded deeplinks, the next activity started and that
 * the activity finished. The setup step empties the static UnityPlayer.messages and deeplink
 * lists, because both keep their contents from one test to the next.
 */
package com.lantatra.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkActivityTest {
    /**
     * An empty activity that exists only so that it can be registered as the launcher in the
     * second test.
     */
    public static class GameMainActivity extends Activity {}

    @Before
    public void clear() {
        UnityPlayer.messages.clear();
        JamCityDeeplinkActivity.getDeeplinks().clear();
    }

    private JamCityDeeplinkActivity open(Intent intent) {
        // setup() takes the activity through its creation lifecycle, so the intent has been
        // handled before any assertion runs.
        return Robolectric.buildActivity(JamCityDeeplinkActivity.class, intent).setup().get();
    }

    @Test
    public void viewIntentIsSentToUnityAndForwardedToUnityPlayerActivity() {
        String url = "syrira://reward?id=7";
        JamCityDeeplinkActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        assertEquals(1, UnityPlayer.messages.size());
        // Each message is a string array, joined here with commas for comparison: the target
        // object, the method and the URL as its argument.
        assertEquals("gsUnitySystemServices,DeeplinkCalled," + url, String.join(",", UnityPlayer.messages.get(0)));
        assertEquals(url, JamCityDeeplinkActivity.getDeeplinks().get(0));
        // With no launcher activity registered, the forward goes to UnityPlayerActivity and
        // carries the same URL.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forwardsToTheLauncherActivityWhenThereIsOne() {
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), GameMainActivity.class);
        // Registering a MAIN/LAUNCHER activity with the shadow package manager makes it the
        // forward target instead of UnityPlayerActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);

        JamCityDeeplinkActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("syrira://x")));

        assertEquals(GameMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewIntentWithoutDataSendsNothing() {
        // A VIEW intent with no URI: nothing is sent or recorded, but the activity still finishes.
        JamCityDeeplinkActivity activity = open(new Intent(Intent.ACTION_VIEW));

        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(JamCityDeeplinkActivity.getDeeplinks().isEmpty());
        assertTrue(activity.isFinishing());
    }
}
