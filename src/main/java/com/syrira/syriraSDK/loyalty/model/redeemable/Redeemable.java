package com.syrira.syriraSDK.loyalty.model.redeemable;

import com.syrira.syriraSDK.loyalty.model.localization.Localized;

/**
 * What the game hands out for a reward: the game's sku and amount, with its title, description and image per locale.
 */
public class Redeemable {

    private String sku;
    private int amount;
    /**
     * Localized maps keyed by locale; a locale without an entry gives null from get.
     */
    private Localized<String> title;
    private Localized<String> description;
    private Localized<String> image;

    public String getSku() {
        return sku;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Setters let callers replace amount and the localized maps after parsing; sku has none.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Localized<String> getTitle() {
        return title;
    }

    public void setTitle(Localized<String> title) {
        this.title = title;
    }

    public Localized<String> getDescription() {
        return description;
    }

    public void setDescription(Localized<String> description) {
        this.description = description;
    }

    public Localized<String> getImage() {
        return image;
    }

    public void setImage(Localized<String> image) {
        this.image = image;
    }
}
