/*
 * Exercises the shared LoyaltyManager: notification parsing, locale mapping for theme texts,
 * server string lookup with a fallback to the app's own strings, and loading fonts and applying
 * them through TextStyler. Every test gets the same instance from getInstance, so clear resets the
 * fields the tests write after each test. The theme comes from a JSON file read from disk relative
 * to the working directory.
 */
package com.syrira.syriraSDK.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;


import com.syrira.syriraSDK.loyalty.base.LoyaltyStringResolver;
import com.syrira.syriraSDK.loyalty.base.wrappers.TextStyler;
import com.syrira.syriraSDK.loyalty.model.base.WPText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyManagerTest {

    /**
     * One instance for all tests, which is why state written here must be undone in clear.
     */
    private final LoyaltyManager manager = LoyaltyManager.getInstance();

    @After
    public void clear() {
        // theme is not reset; each test that reads it calls setThemeObject first.
        manager.localeKey = null;
        manager.loyaltyLocales.clear();
        manager.clientLocales.clear();
        manager.strings = new JSONObject();
        manager.notifications = null;
    }

    /**
     * Reads the whole file as UTF-8 and returns the object at loyalty.theme; that object holds a
     * nested "loyalty" key of its own, which the font test reads.
     */
    private static JSONObject theme() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/start.json").toPath()), "UTF-8"))
                .getJSONObject("loyalty").getJSONObject("theme");
    }

    @Test
    public void parseNotificationsKeepsTheLastGoodCount() throws Exception {
        // A good payload: enabled true, total 3.
        manager.parseNotifications(new JSONObject().put("enabled", true).put("total", 3));
        assertTrue(manager.notifications.getEnabled());
        assertEquals(3, manager.notifications.getTotal());

        // a count that is not a number leaves the last one
        manager.parseNotifications(new JSONObject().put("enabled", false).put("total", "many"));
        assertEquals(3, manager.notifications.getTotal());
    }

    @Test
    public void localizedValuesAreLookedUpByTheMappedLocale() throws Exception {
        manager.theme.setThemeObject(theme());
        WPText title = manager.theme.getLoyalty().getCard().getTitle();
        // localeKey en_GB is mapped to en_US through loyaltyLocales, and the title's text table
        // has its "My rewards" entry under en_US.
        manager.localeKey = "en_GB";
        manager.loyaltyLocales.put("en_GB", "en_US");
        assertEquals("en_US", manager.getLoyaltyLocale());
        assertEquals("My rewards", title.getText().get(manager.getLoyaltyLocale()));

        // a locale the server does not map is used as it is
        manager.localeKey = "de_DE";
        // de_DE has no mapping, so getLoyaltyLocale returns de_DE itself, and the title has no
        // text under that key, which gives null.
        assertEquals("de_DE", manager.getLocale());
        assertNull(title.getText().get(manager.getLoyaltyLocale()));
    }

    @Test
    public void serverStringsAreReadInTheMappedTableLocaleElseTheAppString() throws Exception {
        // The resolver maps through clientLocales, not loyaltyLocales, so only clientLocales is
        // filled in here.
        LoyaltyStringResolver strings = new LoyaltyStringResolver(RuntimeEnvironment.getApplication(), manager);
        manager.strings = new JSONObject().put("claim", new JSONObject().put("en_US", "Collect"));
        manager.clientLocales.put("en_GB", "en_US");
        manager.localeKey = "en_GB";
        // en_GB maps to en_US, and the server table holds "Collect" for claim under en_US.
        assertEquals("Collect", strings.getLocalizedString("claim"));

        manager.localeKey = "de_DE";
        // No mapping for de_DE and no de_DE entry in the table, so the app's own claim string,
        // "Claim", is returned.
        assertEquals("Claim", strings.getLocalizedString("claim"));
    }

    @Test
    public void stylesTakeTheThemeFontsByName() throws Exception {
        // Fonts are registered by name; "italic" is not among them, so getTypeface returns null
        // for it.
        manager.loadFonts(theme().getJSONObject("loyalty").getJSONArray("fonts"));
        assertEquals(Typeface.BOLD, manager.getTypeface("bold").getStyle());
        assertEquals(Typeface.NORMAL, manager.getTypeface("regular").getStyle());
        assertNull(manager.getTypeface("italic"));

        manager.theme.setThemeObject(theme());
        TextStyler styler = new TextStyler(RuntimeEnvironment.getApplication());
        // The card title's style names the bold font and a colour that gives white paint when
        // applyGradient is run over a 100x20 area.
        styler.applyStyle(manager.theme.getLoyalty().getCard().getTitle().getStyle());
        assertEquals(manager.getTypeface("bold"), styler.typeface);
        assertEquals(Color.WHITE, styler.applyGradient(new TextPaint(), 100, 20).getColor());
    }
}
