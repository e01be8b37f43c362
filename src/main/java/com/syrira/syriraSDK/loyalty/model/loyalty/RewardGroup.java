package com.syrira.syriraSDK.loyalty.model.loyalty;

/**
 * A group of rewards of an offer (a chip of the main menu, a tab of an achievement).
 */
public class RewardGroup {

    private String id;
    private int notifications;
    /**
     * Assets are null unless set; notifications defaults to 0.
     */
    private Assets assets;

    public String getId() {
        return id;
    }

    public int getNotifications() {
        return notifications;
    }

    public Assets getAssets() {
        return assets;
    }
}
