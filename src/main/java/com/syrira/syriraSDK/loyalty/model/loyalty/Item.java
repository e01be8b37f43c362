package com.syrira.syriraSDK.loyalty.model.loyalty;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of an items query: a reward group with its rewards and assets.
 */
public class Item {

    private String id;
    /**
     * Starts empty, so a group without rewards yields an empty list, not null.
     */
    private List<Reward> rewards = new ArrayList<>();
    private Assets assets;

    public String getId() {
        return id;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public Assets getAssets() {
        return assets;
    }
}
