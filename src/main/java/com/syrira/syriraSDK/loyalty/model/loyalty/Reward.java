package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.List;

/**
 * A reward of a reward group: what it gives (amount), its price or progress (accumulators), and its status ("locked", "unlocked", "active", "inactive", "claimed").
 */
public class Reward {

    private String id;
    private String status;
    /**
     * What the reward gives; the cost is in price, not here.
     */
    private int amount;
    private int notifications;
    private Price price;
    /**
     * No default, unlike other lists: null unless set, so check before iterating.
     */
    private List<Points> accumulators;
    private Assets assets;
    private boolean flagAnimation;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public int getNotifications() {
        return notifications;
    }

    public Price getPrice() {
        return price;
    }

    public List<Points> getAccumulators() {
        return accumulators;
    }

    public Assets getAssets() {
        return assets;
    }

    public boolean isFlagAnimation() {
        return flagAnimation;
    }

    /**
     * The only field with a setter, so it can change after construction.
     */
    public void setFlagAnimation(boolean flagAnimation) {
        this.flagAnimation = flagAnimation;
    }

    /**
     * What a reward costs.
     */
    public static class Price {
        private long points;

        public long getPoints() {
            return points;
        }
    }
}
