/*
 * Covers three utilities. The first is the wildcard name matching used to decide whether an event
 * is excluded. The second is SoundPlayer playing two downloaded sounds whose loads overlap. The
 * third is the equality rules of proxies built by NativeProxyHelper. The sound test changes Syrira
 * and LoyaltyManager singletons, so it calls SdkHost.restart in a finally block.
 */
package com.syrira.syriraSDK.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.syrira.syriraSDK.SdkHost;
import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.net.download.FileDownloader;
import com.syrira.syriraSDK.net.download.cache.FileCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyriraUtilsTest {

    @Test
    public void excludesExactNamesAndPrefixOrSuffixPatterns() {
        // The names below expect these rules. A trailing star matches any end, even an empty one
        // (LEVEL_ matches). A leading star matches any start, and a star on both sides matches
        // anywhere. A name with no star matches only exactly, so OPENED is kept. The dot in SHOP.
        // matches only a dot, so SHOP_X is kept.
        ArrayList<String> excluded = new ArrayList<>(Arrays.asList("LEVEL_*", "*_BONUS", "OPEN", "*SHOP.*"));
        for (String name : new String[]{"LEVEL_UP", "LEVEL_", "DAILY_BONUS", "OPEN", "MY_SHOP.X_OPEN"}) {
            assertTrue(name, SyriraUtils.checkEqualsExcluded(name, excluded));
        }
        for (String name : new String[]{"PURCHASE", "MY_LEVEL_UP", "BONUS_DAILY", "OPENED", "SHOP_X"}) {
            assertFalse(name, SyriraUtils.checkEqualsExcluded(name, excluded));
        }
        // A lone star excludes every name, while an empty or null list excludes none.
        assertTrue(SyriraUtils.checkEqualsExcluded("ANYTHING", new ArrayList<>(Arrays.asList("*"))));
        assertFalse(SyriraUtils.checkEqualsExcluded("OPEN", new ArrayList<>()));
        assertFalse(SyriraUtils.checkEqualsExcluded("OPEN", null));
    }

    @Test
    public void twoDownloadedSoundsLoadingAtOnceEachKeepTheirOwnSample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Syrira.getInstance().backEndSound = true;
        Syrira.getInstance().setLoySounds(true);
        LoyaltyManager.getInstance().soundResources.put("popupOpen", "sounds/open.ogg");
        LoyaltyManager.getInstance().soundResources.put("popupClose", "sounds/close.ogg");
        try {
            SoundPlayer player = new SoundPlayer();
            ShadowSoundPool pool = shadowOf(player.soundPool);
            // The expected file is the FileCache path for the name FileDownloader derives from the
            // base URL plus the sound's relative path.
            String open = new FileCache(context).getPath(FileDownloader.Task.getFileName(BaseUrls.baseUrl + "sounds/open.ogg"));
            player.playSound(context, "popupOpen");
            // The second sound is requested before the first has loaded; only afterwards is the
            // load of open.ogg reported.
            player.playSound(context, "popupClose");
            pool.notifyPathLoaded(open, true);
            // Once its load is reported, open.ogg's own path is the one played, not close.ogg's.
            assertTrue(pool.wasPathPlayed(open));
            pool.clearPlayed();
            player.playSound(context, "popupOpen"); // loaded: plays at once
            assertTrue(pool.wasPathPlayed(open));
        } finally {
            // This runs whether or not the assertions pass, because the test changed shared
            // singleton state above.
            SdkHost.restart();
        }
    }

    @Test
    public void aNativeProxyEqualsItselfByIdentity() {
        Object proxy = NativeProxyHelper.BuildProxy(Runnable.class.getName(), 1L);
        assertTrue(proxy.equals(proxy));
        // A second proxy built from the same arguments is a different object and is not equal.
        assertFalse(proxy.equals(NativeProxyHelper.BuildProxy(Runnable.class.getName(), 1L)));
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
    }
}
