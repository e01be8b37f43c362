package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lantatra.deeplink.JamCityDeeplinkActivity;
import com.lorsanix.android.AdvertisingIdFetcher;
import com.lorsanix.android.AdvertisingIdResult;
import com.unity3d.player.GameAssetPacks;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the Unity game's part: Robolectric is the Android host, this class the game's C# side.
 * Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        System.out.println("== deeplink");
        Robolectric.buildActivity(JamCityDeeplinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syrira://reward?id=7"))).setup();
        printMessages();
        System.out.println("deeplinks: " + JamCityDeeplinkActivity.getDeeplinks());

        System.out.println("== advertising id");
        AtomicReference<AdvertisingIdResult> adId = new AtomicReference<>();
        new AdvertisingIdFetcher().requestAdvertisingId(adId::set);
        waitFor(adId);
        System.out.println("id='" + adId.get().advertisingId + "' trackingEnabled=" + adId.get().trackingEnabled
                + " errorMsg=" + adId.get().errorMsg);

        System.out.println("== asset packs");
        GameAssetPacks.fetch(UnityPlayer.currentActivity, "level1", "no such pack");
    }

    static void printMessages() {
        for (String[] m : UnityPlayer.messages) {
            System.out.println("UnitySendMessage(" + String.join(", ", m) + ")");
        }
        UnityPlayer.messages.clear();
    }

    static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
