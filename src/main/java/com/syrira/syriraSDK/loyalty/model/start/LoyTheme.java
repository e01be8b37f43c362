package com.syrira.syriraSDK.loyalty.model.start;

import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import org.json.JSONObject;

/**
 * The loyalty theme of the session start ("loyalty.theme"): the colours the SDK keeps at hand and
 * the styles and assets of the loyalty screens ("loyalty").
 */
public class LoyTheme {

    private String loyaltyTitleFontColor;
    private String cardBackgroundColor;
    private String avatarBackgroundColor;
    private String notificationColor;
    private int cornerRadius;
    private LoyaltyTheme loyalty;

    /**
     * Takes the theme from its JSON; a theme that does not map leaves the current one.
     */
    public void setThemeObject(JSONObject themeObject) throws ModelParseException {
        // Maps into a new instance first, so a ModelParseException thrown here leaves every
        // current field untouched.
        LoyTheme theme = JsonMapper.fromJson(LoyTheme.class, themeObject);
        loyaltyTitleFontColor = theme.loyaltyTitleFontColor;
        cardBackgroundColor = theme.cardBackgroundColor;
        avatarBackgroundColor = theme.avatarBackgroundColor;
        notificationColor = theme.notificationColor;
        // The raw JSON value, which replaces any pixel value set earlier through setCornerRadius.
        cornerRadius = theme.cornerRadius;
        // The whole loyalty subtree is replaced by reference, not merged with the previous one.
        loyalty = theme.loyalty;
    }

    public String getLoyaltyTitleFontColor() {
        return loyaltyTitleFontColor;
    }

    public String getCardBackgroundColor() {
        return cardBackgroundColor;
    }

    public String getAvatarBackgroundColor() {
        return avatarBackgroundColor;
    }

    public String getNotificationColor() {
        return notificationColor;
    }

    /** In pixels once the session has converted it. */
    public int getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Holds the converted pixel value until the next setThemeObject, which resets it to the raw
     * JSON value.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public LoyaltyTheme getLoyalty() {
        return loyalty;
    }
}
