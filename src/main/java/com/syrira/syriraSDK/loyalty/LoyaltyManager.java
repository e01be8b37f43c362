package com.syrira.syriraSDK.loyalty;

import android.graphics.Typeface;

import com.syrira.syriraSDK.analytics.session.AnalyticsTracker;
import com.syrira.syriraSDK.loyalty.model.base.Notifications;
import com.syrira.syriraSDK.loyalty.model.start.LoyTheme;
import com.syrira.syriraSDK.storage.PrefsStore;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;
import com.syrira.syriraSDK.utils.log.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide loyalty state, filled by the session start (theme, server strings, sounds, fonts,
 * locale maps, notifications) and read by the loyalty screens.
 */
public final class LoyaltyManager {

    /**
     * Created lazily under the synchronized getInstance.
     */
    private static LoyaltyManager instance;

    public final LoyTheme theme = new LoyTheme();
    public AnalyticsTracker tracker;
    /** Where the server string table is persisted. */
    public PrefsStore prefsStore;

    public boolean loyaltyEnabled;
    /** Whether loyalty analytics are on; tracking waits for it. */
    public boolean analyticsEnabled;
    public Notifications notifications;
    /** The loyalty button colour. */
    public int buttonColor;
    /** Added to the text size (sp) of the loyalty text views. */
    public float textSizeOffset;
    /** The screen density in dpi. */
    public int densityDpi;
    public String selectedTab;

    /** The server string table: id -> locale -> text. */
    public JSONObject strings = new JSONObject();
    /** The locale of the player (as the session sends it). */
    public String localeKey;
    /** Player locale -> locale of the string table. */
    public final Map<String, String> clientLocales = new HashMap<>();
    /** Player locale -> locale key of the loyalty content (Localized values). */
    public final Map<String, String> loyaltyLocales = new HashMap<>();
    public final Sections sections = new Sections();

    /** Sound event -> "R.raw.<name>", a downloaded sound's URL, or "NONE". */
    public final Map<String, String> soundResources = new HashMap<>();
    private final Map<String, Typeface> fonts = new HashMap<>();

    /**
     * Built-in sounds for each event; the session start may replace any of them with a URL or
     * NONE.
     */
    private LoyaltyManager() {
        soundResources.put("popupOpen", "R.raw.popup_open");
        soundResources.put("popupClose", "R.raw.popup_close");
        soundResources.put("buttonClicked", "R.raw.button_clicked");
        soundResources.put("claimButtonClicked", "R.raw.claim_button_clicked");
        soundResources.put("claimSuccess", "R.raw.claim_success");
        soundResources.put("claimError", "R.raw.claim_error");
        soundResources.put("tilePressed", "R.raw.tile_pressed");
        soundResources.put("loyCardOpen", "R.raw.loy_card_open");
    }

    /**
     * Synchronized so that two threads never create two managers.
     */
    public static synchronized LoyaltyManager getInstance() {
        if (instance == null) {
            instance = new LoyaltyManager();
        }
        return instance;
    }

    /**
     * The locale key the loyalty content is looked up by: the server's mapping of the player's
     * locale, else the player's locale itself.
     */
    public String getLoyaltyLocale() {
        String key = loyaltyLocales.get(localeKey);
        // For example, "pt-BR" with no mapping gives "pt-BR", and a mapping to "pt" gives "pt".
        return key != null ? key : localeKey;
    }

    /**
     * The same as getLoyaltyLocale, not getClientLocale.
     */
    public String getLocale() {
        return getLoyaltyLocale();
    }

    /**
     * The locale of the server string table for the player's locale, else the player's locale.
     */
    public String getClientLocale() {
        String key = clientLocales.get(localeKey);
        return key != null ? key : localeKey;
    }

    public void parseNotifications(JSONObject json) {
        try {
            notifications = JsonMapper.fromJson(Notifications.class, json);
        } catch (ModelParseException e) {
            // A parse failure is only logged, and notifications keeps its previous value.
            Logger2.warn("Notifications: " + e.getMessage());
        }
    }

    /**
     * Takes the theme's fonts, each {"name", "family", "style"}: a system font family
     * ("sans-serif", "serif", "monospace", ...) in a style ("bold", "italic", "bold_italic",
     * else normal), found afterwards by name.
     */
    public void loadFonts(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            JSONObject font = json.optJSONObject(i);
            // Entries with no object or no name are skipped, and a repeated name replaces the
            // earlier font.
            if (font == null || font.optString("name").isEmpty()) continue;
            int style;
            switch (font.optString("style")) {
                case "bold": style = Typeface.BOLD; break;
                case "italic": style = Typeface.ITALIC; break;
                case "bold_italic": style = Typeface.BOLD_ITALIC; break;
                default: style = Typeface.NORMAL;
            }
            // A missing family gives null, which Typeface.create maps to the default family.
            fonts.put(font.optString("name"), Typeface.create(font.optString("family", null), style));
        }
    }

    /**
     * The font of that name, or null (the view keeps its own).
     */
    public Typeface getTypeface(String name) {
        return fonts.get(name);
    }

    /**
     * The loyalty sections of the session start ("uiSections").
     */
    public static final class Sections {
        public JSONArray json = new JSONArray();

        public void setJson(JSONArray json) {
            // Replaced wholesale; a null argument is stored as it is.
            this.json = json;
        }
    }
}
