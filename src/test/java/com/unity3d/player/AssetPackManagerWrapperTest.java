/*
 * Exercises AssetPackManagerWrapper's fetch, query, path, cancel, remove, cellular-confirm and
 * listener calls, with Robolectric's main looper clock standing in for time. The recorder stores
 * each callback as name:status:error together with the looper it ran on. Both lists are
 * synchronized because callbacks can run on a game thread while the test thread reads them. Each
 * test gets a fresh wrapper because the singleton field is cleared first. Status 4 is the last one
 * a successful fetch reports, the same value GameAssetPacks treats as completed.
 */
package com.unity3d.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AssetPackManagerWrapperTest {
    private AssetPackManagerWrapper wrapper;
    private final List<String> updates = Collections.synchronizedList(new ArrayList<>());
    private final List<Looper> loopers = Collections.synchronizedList(new ArrayList<>());
    private final IAssetPackManagerDownloadStatusCallback recorder = (name, status, total, done, progress, error) -> {
        updates.add(name + ":" + status + ":" + error);
        loopers.add(Looper.myLooper());
    };

    @Before
    public void newWrapper() throws Exception {
        // Nulling the static singleton makes getInstance build a new wrapper, so no fetched pack
        // or listener carries over from an earlier test.
        Field instance = AssetPackManagerWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        wrapper = AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Advances the main looper's clock by the given span, running every task that falls due within
     * it.
     */
    private static void runFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void fetch(String... packs) {
        wrapper.fetchPacks(packs, recorder);
        // In these tests, one second of main-looper time is enough for a fetch to reach its last
        // status.
        runFor(1000);
    }

    @Test
    public void fetchPacksReportsProgressOnTheCallersLooperThenAFinalPackAtOnce() throws Exception {
        HandlerThread game = new HandlerThread("game");
        game.start();
        // fetchPacks is called from the game thread's own looper, so the callbacks are expected
        // back on that looper.
        new Handler(game.getLooper()).post(() -> wrapper.fetchPacks(new String[] {"level1"}, recorder));
        long end = System.currentTimeMillis() + 10000;
        // The main looper's clock moves 50 ms at a time, with a 5 ms real sleep so the game thread
        // can run the callbacks posted to it; the loop gives up after 10 s of real time.
        while (!updates.contains("level1:4:0") && System.currentTimeMillis() < end) {
            runFor(50);
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("level1:1:0", "level1:2:0", "level1:3:0", "level1:4:0"), updates);
        // Every callback ran on the game looper and none on the main looper.
        assertEquals(Collections.singleton(game.getLooper()), new HashSet<>(loopers));
        // Once the pack has finished, the wrapper no longer holds its internal listener.
        assertNull(AssetPackManagerWrapper.getListener(wrapper));
        game.quit();

        updates.clear();
        wrapper.fetchPacks(new String[] {"level1"}, recorder);
        // idle() runs only what is due now and does not move the clock, so getting just the final
        // update shows that an already-fetched pack is reported at once.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("level1:4:0"), updates);
    }

    @Test
    public void aFailingStateQueryReportsTheErrorCode() {
        fetch("no such pack");
        // A pack that cannot be fetched reports status 0 with error -3, with no progress statuses
        // before it.
        assertEquals(Arrays.asList("no such pack:0:-3"), updates);
    }

    @Test
    public void queryPackStatesAndGetPackPath() {
        fetch("maps");
        Map<String, String> answer = new HashMap<>();
        IAssetPackManagerStatusQueryCallback query = (total, names, statuses, errors) -> {
            for (int i = 0; i < names.length; i++) {
                answer.put(names[i], statuses[i] + ":" + errors[i]);
            }
        };
        // Both queries run before the looper idles, and each callback fills answer. maps was
        // fetched and gives 4, music never was and gives 8, and the bad name gives error -3.
        wrapper.queryPackStates(new String[] {"maps", "music"}, query);
        wrapper.queryPackStates(new String[] {"bad/name"}, query);
        shadowOf(getMainLooper()).idle();
        assertEquals("4:0", answer.get("maps"));
        assertEquals("8:0", answer.get("music"));
        assertEquals("0:-3", answer.get("bad/name"));

        // A fetched pack's path is an existing directory named assets inside one named after the
        // pack; a pack that was not fetched gives an empty string.
        File maps = new File(wrapper.getPackPath("maps"));
        assertTrue(maps.isDirectory());
        assertEquals("assets", maps.getName());
        assertEquals("maps", maps.getParentFile().getName());
        assertEquals("", wrapper.getPackPath("music"));
    }

    @Test
    public void confirmCellularDataReportsTheDialogsResult() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();
        // Each answer is delivered once the main looper idles after the button click, so the
        // positive then negative clicks record true, then false.
        wrapper.confirmCellularData(activity, answers::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        wrapper.confirmCellularData(activity, answers::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void aRegisteredListenerHearsEveryPackUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        Object listener = wrapper.registerDownloadListener((name, status, total, done, progress, error) -> heard.add(name + ":" + status));
        fetch("maps");
        assertEquals(Arrays.asList("maps:1", "maps:2", "maps:3", "maps:4"), heard);
        wrapper.unregisterListener(listener);
        fetch("music");
        // After unregistering, music's updates still reach the fetch callback but no longer reach
        // the listener, so heard keeps its four entries.
        assertEquals(4, heard.size());
        assertTrue(updates.contains("music:4:0"));
    }

    @Test
    public void cancelPacksStopsAFetchAndRemovePackDeletesAPack() {
        wrapper.fetchPacks(new String[] {"maps", "music"}, recorder);
        // idle() starts both fetches without moving the clock, so music can still be cancelled
        // before it completes.
        shadowOf(getMainLooper()).idle();
        wrapper.cancelPacks(new String[] {"music"});
        runFor(1000);
        // The cancelled pack reports 6 and never reaches 4, and it has no path.
        assertTrue(updates.contains("music:6:0"));
        assertFalse(updates.contains("music:4:0"));
        assertEquals("", wrapper.getPackPath("music"));
        assertNull(AssetPackManagerWrapper.getListener(wrapper));

        File maps = new File(wrapper.getPackPath("maps"));
        assertTrue(maps.isDirectory());
        // removePack deletes the pack's directory from disk, and its path then reads as an empty
        // string.
        wrapper.removePack("maps");
        assertFalse(maps.exists());
        assertEquals("", wrapper.getPackPath("maps"));
    }
}
