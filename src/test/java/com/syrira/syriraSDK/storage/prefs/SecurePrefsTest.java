/*
 * Runs one shared check against both SecurePrefs and SecurePreferences, each used as a plain
 * SharedPreferences over its own file with the same AesCipher. Values of four types go in through
 * the editor and must read back unchanged, including through getAll. The underlying Android
 * preferences file, opened directly, must show neither the key name nor the value in clear text.
 * Before each test, each class's static prefs field is cleared by reflection so that the
 * constructor opens the file this test names.
 */
package com.syrira.syriraSDK.storage.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrira.syriraSDK.utils.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheSharedFiles() throws Exception {
        // both classes keep the first file they open for the whole process
        for (Class<?> type : new Class<?>[]{SecurePrefs.class, SecurePreferences.class}) {
            // Both classes must keep a static field named prefs; if either lacks it,
            // getDeclaredField throws NoSuchFieldException and every test here fails in setup.
            java.lang.reflect.Field prefs = type.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        }
    }

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        AesCipher cipher = new AesCipher("com.game.app");
        check(new SecurePrefs(context, "pkg.xnd_sdk_prefs", cipher), "pkg.xnd_sdk_prefs");
        check(new SecurePreferences(context, "pkg.xnd_sdk_map_prefs", cipher), "pkg.xnd_sdk_map_prefs");
    }

    private void check(SharedPreferences prefs, String file) {
        prefs.edit().putString("syrira_id", "user-42").putLong("sequence", 7L).putBoolean("control_group", true)
                .putStringSet("tags", Collections.singleton("vip")).apply();

        assertEquals("user-42", prefs.getString("syrira_id", null));
        assertEquals(7L, prefs.getLong("sequence", 0));
        assertTrue(prefs.getBoolean("control_group", false));
        assertEquals(Collections.singleton("vip"), prefs.getStringSet("tags", null));
        // A key that was never written yields the caller's default.
        assertEquals("fallback", prefs.getString("missing", "fallback"));
        assertEquals("user-42", prefs.getAll().get("syrira_id"));

        // Mode 0 is MODE_PRIVATE; this reads the same file with no cipher, so it sees only what is
        // actually stored.
        Map<String, ?> raw = context.getSharedPreferences(file, 0).getAll();
        // Four keys were written, so exactly four raw entries must exist: one per key, none stored
        // under its plain name.
        assertEquals(4, raw.size());
        assertFalse(raw.containsKey("syrira_id"));
        assertFalse(raw.toString().contains("user-42"));

        // Removal must find the entry through the same encoded key: syrira_id disappears while
        // sequence stays.
        prefs.edit().remove("syrira_id").apply();
        assertFalse(prefs.contains("syrira_id"));
        assertTrue(prefs.contains("sequence"));
    }
}
