package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** For the example (another package): the game's asset pack calls, which are package-private. */
public class GameAssetPacks {
    /** Fetches the packs, printing each status the game is told until each is completed or failed, then the paths. */
    public static void fetch(Context context, String... packs) {
        // The wrapper's calls are package-private, so this class sits in the same package.
        AssetPackManagerWrapper wrapper = AssetPackManagerWrapper.getInstance(context);
        // A concurrent set, since the callback may add to it from another thread.
        Set<String> over = ConcurrentHashMap.newKeySet();
        wrapper.fetchPacks(packs, (name, status, total, downloaded, progress, error) -> {
            System.out.println("pack '" + name + "': status " + status + ", error " + error);
            // Status 4 or any nonzero error ends a pack.
            if (status == 4 || error != 0) {
                over.add(name);
            }
        });
        // At most 100 steps of 100 ms, i.e. 10 s of simulated time. Duplicate pack names never
        // fill the set to packs.length, so the loop then runs all 100 steps.
        for (int i = 0; i < 100 && over.size() < packs.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (String pack : packs) {
            System.out.println("getPackPath('" + pack + "') = '" + wrapper.getPackPath(pack) + "'");
        }
    }
}
